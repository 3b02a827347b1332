/*
 * Holds one menu entry's icon and title resource ids and an enabled flag; the two-argument
 * constructor makes the entry enabled.
 */
package ua.renlalix.deepmemo.model;

public class MenuListItem {
	private int iconId;
	private int titleId;
	
	private boolean isEnabled;
		
	public MenuListItem(int iconID, int title) {
		this.iconId = iconID;
		this.titleId = title;
		this.isEnabled = true;
	}
	
	public MenuListItem(int iconID, int title, boolean isEnabled) {
		this.iconId = iconID;
		this.titleId = title;
		this.isEnabled = isEnabled;
	}
	
	public int getIconId() {
		return iconId;
	}

	public int getTitleId() {
		return titleId;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}	
}
