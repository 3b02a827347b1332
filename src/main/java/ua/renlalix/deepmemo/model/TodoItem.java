package ua.renlalix.deepmemo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TodoItem implements Parcelable {
    /**
     * Stays 0 until setId is called, because neither public constructor sets it.
     */
    private long id;
    private String text;
    private boolean checked;
    /**
     * Id of the Google Tasks task, null until the item has been synced.
     */
    private String gitemId;
    private int index;
    private long todoId;

    public TodoItem() {
    }

    /**
     * Takes the list's current id, which is 0 for a list not stored yet.
     */
    public TodoItem(Todo todo, String text, boolean checked) {
        setTodoId(todo.getId());
        setText(text);
        setChecked(checked);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to one side
     * but not the other shifts every later read, so text would be read from the slot of another
     * field.
     */
    private TodoItem(Parcel source) {
        id = source.readLong();
        text = source.readString();
        // Any nonzero int counts as checked, which matches writeToParcel writing 1 for true and 0
        // for false.
        checked = source.readInt() != 0;
        gitemId = source.readString();
        index = source.readInt();
        todoId = source.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getGitemId() {
        return gitemId;
    }

    public void setGitemId(String gitemId) {
        this.gitemId = gitemId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getTodoId() {
        return todoId;
    }

    public void setTodoId(long todoId) {
        this.todoId = todoId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(text);
        dest.writeInt(checked ? 1 : 0);
        dest.writeString(gitemId);
        dest.writeInt(index);
        dest.writeLong(todoId);
    }

    public static final Parcelable.Creator<TodoItem> CREATOR = new Parcelable.Creator<TodoItem>() {

        public TodoItem createFromParcel(Parcel p) {
            return new TodoItem(p);
        }

        public TodoItem[] newArray(int size) {
            return new TodoItem[size];
        }
    };
}
