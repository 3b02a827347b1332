package ua.renlalix.deepmemo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * setDataPosition(0) rewinds the parcel after writing; without it createFromParcel would start
     * reading after the written data. recycle hands the parcel back once it has been read.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T res = creator.createFromParcel(parcel);
        parcel.recycle();
        return res;
    }

    /**
     * Every field gets a non-default value, so a field dropped or swapped in the parcel shows up
     * as a difference; the list holds one item.
     */
    private static Todo todo() {
        Todo todo = new Todo();
        todo.setId(5);
        todo.setName("Trip");
        todo.setGtaskId("g-list");
        todo.setLastUpdate(1234000L);
        todo.setSynced(true);
        TodoItem item = new TodoItem(todo, "tickets", true);
        item.setId(9);
        item.setGitemId("g-item");
        item.setIndex(1);
        todo.getItems().add(item);
        return todo;
    }

    private static void assertTodoEquals(Todo expected, Todo actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getGtaskId(), actual.getGtaskId());
        assertEquals(expected.getLastUpdate(), actual.getLastUpdate());
        assertEquals(expected.isSynced(), actual.isSynced());
        assertEquals(expected.getItems().size(), actual.getItems().size());
        TodoItem e = expected.getItems().get(0);
        TodoItem a = actual.getItems().get(0);
        assertEquals(e.getId(), a.getId());
        assertEquals(e.getText(), a.getText());
        assertEquals(e.isChecked(), a.isChecked());
        assertEquals(e.getGitemId(), a.getGitemId());
        assertEquals(e.getIndex(), a.getIndex());
        assertEquals(e.getTodoId(), a.getTodoId());
    }

    @Test
    public void todoComesBackEqualFromParcel() {
        Todo todo = todo();
        assertTodoEquals(todo, roundTrip(todo, Todo.CREATOR));
    }

    @Test
    public void noteWithAttachmentsPlaceAndTodoComesBackEqualFromParcel() {
        Note note = new Note("Title", "Text");
        note.setDbId(3);
        note.setServerId(30);
        note.setSynced(true);
        note.setCoordinates(50.45, 30.52, "Kyiv");
        note.getCoordinates().setAccuracy(12.5f);
        Attachment attachment = new Attachment(4);
        attachment.setServerId(40);
        attachment.setType("image/jpeg");
        attachment.setFilePath("/sdcard/a.jpg");
        attachment.setUri(Uri.parse("file:///sdcard/a.jpg"));
        attachment.setUrl("http://notes-service.example/a");
        attachment.setPicasaUrl("http://picasaweb.google.com/a");
        note.addAttachment(attachment);
        note.getTodoList().add(todo());

        Note copy = roundTrip(note, Note.CREATOR);

        assertEquals(3, copy.getDbId());
        assertEquals(30, copy.getServerId());
        assertEquals("Text", copy.getText());
        assertTrue(copy.isSynced());
        Coordinates c = copy.getCoordinates();
        // Delta 0 means the numbers must come back exactly as written, with no rounding.
        assertEquals(50.45, c.getLatitude(), 0);
        assertEquals(30.52, c.getLongtitude(), 0);
        assertEquals("Kyiv", c.getAddress());
        assertEquals(12.5f, c.getAccuracy(), 0);
        // isChanged is expected to be true after the round trip.
        assertTrue(c.isChanged());
        Attachment a = copy.getAttachments().get(0);
        assertEquals(4, a.getDbId());
        assertEquals(40, a.getServerId());
        assertEquals("image/jpeg", a.getType());
        assertEquals("/sdcard/a.jpg", a.getFilePath());
        assertEquals(attachment.getUri(), a.getUri());
        assertEquals(attachment.getUrl(), a.getUrl());
        assertEquals(attachment.getPicasaUrl(), a.getPicasaUrl());
        assertTodoEquals(note.getTodoList().get(0), copy.getTodoList().get(0));
    }
}
