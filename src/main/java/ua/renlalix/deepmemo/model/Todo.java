package ua.renlalix.deepmemo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Todo implements Parcelable {
    private long id;
    private String name;
    /**
     * Id of the Google Tasks list, null until the list has been synced.
     */
    private String gtaskId;
    private long lastUpdate;
    private boolean synced;
    private List<TodoItem> items = new ArrayList<TodoItem>();

    public Todo() {
    }

    /**
     * The read order must match writeToParcel.
     */
    private Todo(Parcel source) {
        id = source.readLong();
        name = source.readString();
        gtaskId = source.readString();
        lastUpdate = source.readLong();
        synced = source.readInt() != 0;
        // readList appends to the list created above, which is still empty at this point.
        source.readList(items, TodoItem.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGtaskId() {
        return gtaskId;
    }

    public void setGtaskId(String gtaskId) {
        this.gtaskId = gtaskId;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public List<TodoItem> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getItems.
     */
    public void setItems(List<TodoItem> items) {
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(gtaskId);
        dest.writeLong(lastUpdate);
        // Written as 1 or 0; the Parcel constructor treats any nonzero value as synced.
        dest.writeInt(synced ? 1 : 0);
        // Each item is written through Parcel.writeList, so items must be a type Parcel can write.
        dest.writeList(items);
    }

    public static final Parcelable.Creator<Todo> CREATOR = new Parcelable.Creator<Todo>() {

        public Todo createFromParcel(Parcel p) {
            return new Todo(p);
        }

        public Todo[] newArray(int size) {
            return new Todo[size];
        }
    };
}
