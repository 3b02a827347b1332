package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.renlalix.deepmemo.StandIns.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.maps.NotesOverlay;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    private Note saveNote(String title, long created, Coordinates place) {
        Note note = new Note(title, title + " text");
        note.setCreationTime(created);
        note.setEditionTime(created);
        note.setCoordinates(place);
        return new NoteDAO(ctx).insert(note);
    }

    private static Coordinates place(double lat, double lon) {
        Coordinates c = new Coordinates();
        c.setLatitude(lat);
        c.setLongtitude(lon);
        c.setAddress("Kyiv");
        return c;
    }

    private static void tap(MapView map, int x, int y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapPinsNotesWithAPlaceAndTheBalloonOpensTheNote() throws Exception {
        saveNote("No place", 1000L, null);
        saveNote("Market", 2000L, place(50.45, 30.52));

        Activity map = Dashboard.openMenu(R.string.listMenuItem_map);
        assertTrue(map instanceof GeoNotesActivity);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        waitFor(() -> notesOverlay(mapView) != null);
        NotesOverlay pins = notesOverlay(mapView);
        assertEquals(1, pins.size());
        assertEquals("Market", pins.getItem(0).getNote().getTitle());

        Point pin = mapView.getProjection().toPixels(pins.getItem(0).getPoint(), null);
        tap(mapView, pin.x, pin.y - 5);
        mapView.findViewById(R.id.balloon_inner_layout).performClick();

        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(NoteReadingActivity.class.getName(), open.getComponent().getClassName());
        Activity reading = Robolectric.buildActivity(NoteReadingActivity.class, open).setup().get();
        assertEquals("Market text", ((TextView) reading.findViewById(R.id.noteText)).getText().toString());
    }

    private static NotesOverlay notesOverlay(MapView mapView) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof NotesOverlay) {
                return (NotesOverlay) overlay;
            }
        }
        return null;
    }

    @Test
    public void tapAndOkPutsThePlaceOnTheNoteBeingWritten() {
        Activity creation = Dashboard.openMenu(R.string.listMenuItem_newNote);
        ((EditText) creation.findViewById(R.id.noteText)).setText("meet here");
        creation.findViewById(R.id.toolbarLocation).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(creation).getNextStartedActivityForResult();
        assertEquals(606, pick.requestCode);
        GeoActivity geo = Robolectric.buildActivity(GeoActivity.class, pick.intent).setup().get();
        MapView mapView = (MapView) geo.findViewById(R.id.mapView);
        int x = mapView.getWidth() / 2 + 30;
        int y = mapView.getHeight() / 2 + 40;
        GeoPoint tapped = mapView.getProjection().fromPixels(x, y);
        tap(mapView, x, y);
        geo.findViewById(R.id.btnSaveGeo).performClick();

        assertTrue(geo.isFinishing());
        shadowOf(creation).receiveResult(pick.intent, shadowOf(geo).getResultCode(),
                shadowOf(geo).getResultIntent());
        creation.finish();

        List<Note> notes = new NoteDAO(ctx).fetchNewest(0);
        assertEquals(1, notes.size());
        assertEquals("meet here", notes.get(0).getText());
        assertEquals(tapped.getLatitudeE6() / 1E6, notes.get(0).getCoordinates().getLatitude(), 1e-6);
        assertEquals(tapped.getLongitudeE6() / 1E6, notes.get(0).getCoordinates().getLongtitude(), 1e-6);
    }

    @Test
    public void geoNoteShowsThePinAtTheNotePlace() {
        Note note = saveNote("Market", 2000L, place(50.45, 30.52));
        Intent read = new Intent(ctx, NoteReadingActivity.class).putExtra(Note.class.getName(),
                new NoteDAO(ctx).fetchNewest(0).get(0));
        Activity reading = Robolectric.buildActivity(NoteReadingActivity.class, read).setup().get();
        reading.findViewById(R.id.toolbarLocationNoteRead).performClick();

        Intent show = shadowOf(reading).getNextStartedActivity();
        Activity geoNote = Robolectric.buildActivity(GeoNoteActivity.class, show).setup().get();
        MapView mapView = (MapView) geoNote.findViewById(R.id.mapViewNote);
        final int[] drawn = new int[2];
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // The pin's bottom-centre.
                drawn[0] = (int) left + bitmap.getWidth() / 2;
                drawn[1] = (int) top + bitmap.getHeight();
            }
        };
        for (Overlay overlay : mapView.getOverlays()) {
            overlay.draw(canvas, mapView, false);
        }
        Point expected = mapView.getProjection().toPixels(note.getCoordinates().toGeoPoint(), null);
        assertNotNull(expected);
        assertEquals(expected.x, drawn[0], 1);
        assertEquals(expected.y, drawn[1], 1);
    }
}
