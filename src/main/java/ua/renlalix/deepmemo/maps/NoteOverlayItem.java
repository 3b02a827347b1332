package ua.renlalix.deepmemo.maps;

import android.app.Activity;

import com.google.android.maps.OverlayItem;

import ua.renlalix.deepmemo.model.Note;

/**
 * A map marker for one note: at the note's coordinates, titled with the note's type and with the
 * note's map text as snippet.
 */
public class NoteOverlayItem extends OverlayItem {

    private Note note;

    public NoteOverlayItem(Activity activity, Note note) {
        super(note.getCoordinates().toGeoPoint(), note.getTypeTitile(activity), note.getMapText());
        this.note = note;
    }

    public Note getNote() {
        return note;
    }
}
