package ua.renlalix.deepmemo.model;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;

public class Note implements Parcelable {
	private long dbId;
	private long serverId;

	private long creationTime;
	private long editionTime;

	private String title;
	private String text;
	private String source;	
	private String ocr;

	private long reminderStartTime;
    private List<String> keywords = new ArrayList<String>();

	
	private boolean isPublic;
	private boolean isSynced;
	
	private List<Attachment> attachments = new ArrayList<Attachment>();
	private Coordinates coordinates;
	private List<Todo> todoList = new ArrayList<Todo>();
	
	/**
	 * Sets only the database id; the times stay 0 and title and text stay null, while the list
	 * fields keep their empty initial lists.
	 */
	public Note(long dbId) {
		setDbId(dbId);
	}

	/**
	 * The read order must match writeToParcel field for field; readList appends into the lists
	 * created by the field initializers.
	 */
	private Note(Parcel source) {
		dbId = source.readLong();
		serverId = source.readLong();
    	title = source.readString();
    	text = source.readString();
    	reminderStartTime = source.readLong();
    	creationTime = source.readLong();
    	editionTime = source.readLong();
    	this.source = source.readString();
    	isPublic = source.readInt() != 0;
    	setSynced( source.readInt() != 0 );
    	source.readList(attachments, Attachment.class.getClassLoader());
    	coordinates = source.readParcelable(Coordinates.class.getClassLoader());
    	source.readList(todoList, Todo.class.getClassLoader());		
	}
	
	public Note() {
		// Passes a null attachment list, which replaces the initial empty list with null;
		// addAttachment and the other helpers check for null.
		this(null, null, null);
	}
	
	public Note(String title, String text) {
		this(title, text, null);
	}
	
	public Note(String title, String text, List<Attachment> attachments) {
		this(title, text, attachments, false);
	}
	
	/**
	 * Edition time starts equal to creation time, so a new note reads as not yet edited.
	 */
	public Note(String title, String text, List<Attachment> attachments, boolean isPublic) {
		setTitle(title);
		setText(text);
		setCreationTime(getCurrentTimeInMillis());
		setEditionTime(getCreationTime());
		
		setAttachments(attachments);
		setPublic(isPublic);
	}
	
	public boolean isEmpty() {
		return (getTitle() == null || getTitle().length() == 0) && (getText() == null || getText().length() == 0) && ((getAttachments() == null) || (getAttachments().isEmpty()));
	}

	public long getDbId() {
		return dbId;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getTitle() {
		return title;
	}
	
	public String getTitleStr() {
		return getTitle()==null?"":getTitle();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public String getMapText() {		
		// Text for map balloons, cut to the first 200 characters: a 250-character text gives
		// characters 0 to 199, and null gives "".
		return ((text!=null)?((text.length()>200)?text.substring(0, 200):text):"");
	}

	
	public void setText(String text) {
		this.text = text;
	}

	public long getReminderTime() {
		return reminderStartTime;
	}

	public void setReminderTime(long reminderDate) {
		this.reminderStartTime = reminderDate;		
	}
	
	private long getCurrentTimeInMillis() {
		Time now = new Time();
		now.setToNow();

		// Passing true makes toMillis ignore the Time's daylight-saving flag when converting.
		return now.toMillis(true);
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Creates the list on demand, since the constructors may have set it to null.
	 */
	public void addAttachment(Attachment attachment) {
		if (attachments == null)
			attachments = new ArrayList<Attachment>();
		attachments.add(attachment);
	}
	
	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationDate) {
		this.creationTime = creationDate;
	}

	public void setCreationTimeToNow() {
		this.creationTime = getCurrentTimeInMillis();
	}

	public long getEditionTime() {
		return editionTime;
	}

	public void setEditionTime(long editionDate) {
		this.editionTime = editionDate;
	}
	
	public void setEditionTimeToNow() {
		this.editionTime = getCurrentTimeInMillis();
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}	
	
	public Coordinates getCoordinates() {
		return coordinates;
	}

	/**
	 * Replaces any existing Coordinates object with a new one that is marked as changed.
	 */
	public void setCoordinates(double latitude, double longtitude, String address) {
		coordinates = new Coordinates();
		coordinates.setChanged(true);
		coordinates.setLatitude(latitude);
		coordinates.setLongtitude(longtitude);
		coordinates.setAddress(address);
	}

	public String getOcr() {
		return ocr;
	}

	public void setOcr(String ocr) {
		this.ocr = ocr;
	}
	
	public List<Todo> getTodoList() {
		return todoList;
	}

	public void setTodoList(List<Todo> todoList) {
		this.todoList = todoList;
	}
		
	/**
	 * Returns the title if it is non-empty. Otherwise, an empty attachment list gives the
	 * text-note label, and a list with items is labelled by its first attachment's type. Audio is
	 * checked first and paint before image, so a type containing both paint and image gives the
	 * paint label. With a null list, only non-empty text gives the text-note label. Any other case
	 * returns "".
	 */
	public String getTypeTitile(Activity activity) {
		if (getTitleStr().length() > 0)
			return getTitleStr();
		
		if (attachments!=null)
		{
			if (attachments.size()<=0) {
				return activity.getString(R.string.text_note);
			}
			
			Attachment att = attachments.get(0);
			String type = att.getType();
			if (type.contains("audio")) {					
				return activity.getString(R.string.newNote_audioNote);
			} else if (type.contains("paint")) {
				return activity.getString(R.string.newNote_photoPaint);
			} else if (type.contains("image")) {
				return activity.getString(R.string.newNote_photoNote);
			} else if (type.contains("video")) {
				return activity.getString(R.string.newNote_videoNote);
			}
		} else {
			if ((getText()!=null)&&(getText().length()>0)) {
				return activity.getString(R.string.text_note);
			}
		}

		return "";
	}
	
	/**
	 * True as soon as one attachment's type contains "paint" or "image"; each attachment must have
	 * a non-null type.
	 */
	public boolean hasImage() {
		if (attachments!=null) {
			for(Attachment attachment : attachments) {
				String type = attachment.getType();
				if (type.contains("paint") || type.contains("image")) {
					return true;					
				}
			}
		}
		return false;
	}
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(dbId);
		dest.writeLong(serverId);
    	dest.writeString(title);
    	dest.writeString(text);
    	dest.writeLong(reminderStartTime);
    	dest.writeLong(creationTime);
    	dest.writeLong(editionTime);
    	dest.writeString(source);
    	dest.writeInt(isPublic ? 1 : 0);
    	dest.writeInt( isSynced() ? 1 : 0 );
    	dest.writeList(attachments);
    	// A null coordinates object is written as null and read back as null.
    	dest.writeParcelable(coordinates, 0);
    	dest.writeList(todoList);		
	}
	
    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {

		public Note createFromParcel(Parcel p) {
			return new Note(p);
		}

		public Note[] newArray(int size) {
			return new Note[size];
		}

	};

}
