/*
 * Shows a fixed array of menu items as text rows with a left icon, reading the array directly
 * instead of ArrayAdapter's own list. Each row's enabled state comes from its item, and the item
 * is attached to the row as its tag.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.MenuListItem;

public class MenuListAdapter extends ArrayAdapter<MenuListItem>
{

	private MenuListItem[] mItems;
	private LayoutInflater mInflater;
	private int mIconPadding;

	private static final float ICON_PADDING_DP = 15.f;
	

	public MenuListAdapter(Context context, MenuListItem[] listItemSimple)
	{
		// Resource 0 is passed because getView inflates the rows itself.
		super(context, 0);
		mItems = listItemSimple;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts 15 dp to whole pixels with rounding: at density 2.0 this is 30.5, truncated to
		// 30; at 1.5, 22.5 + 0.5 gives 23.
		mIconPadding = (int)(ICON_PADDING_DP * scale + 0.5f);
	}

	@Override
	public int getCount()
	{
		return mItems.length;
	}

	@Override
	public MenuListItem getItem(int position)
	{
		return mItems[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		MenuListItem item = mItems[position];

		// Reused rows are cast straight to TextView, so the root of the row layout must be a
		// TextView.
		TextView menuText = (TextView)convertView;
		if (menuText == null)
		{
			menuText = (TextView)mInflater.inflate(R.layout.notecreation_listitem, null);
		}

		Drawable icon = getContext().getResources().getDrawable(item.getIconId());
		// The tag lets a click handler get the MenuListItem back from the row view.
		menuText.setTag(item);
		
		menuText.setText(item.getTitleId());
		menuText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		menuText.setCompoundDrawablePadding(mIconPadding);

		return menuText;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return mItems[position].isEnabled();
	}

}
