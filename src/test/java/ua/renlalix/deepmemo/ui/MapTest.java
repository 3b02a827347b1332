/*
 * Robolectric tests of the map screens: the notes map reached from the new-note menu
 * (GeoNotesActivity), the place picker GeoActivity, and GeoNoteActivity opened from a read note.
 * Notes are written straight to the database with saveNote and place. The tests then wait for the
 * NotesOverlay to appear, project GeoPoints to pixels through the MapView, tap with synthetic
 * touch events, or draw each overlay onto a Canvas that records where bitmaps land. Location fixes
 * for the picker are built by fix and fed through the shadow LocationManager.
 */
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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.maps.NotesOverlay;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.util.LocationUtils;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /**
     * Sets creation and edition time to the same given value, so tests control which note is
     * newest; it returns whatever NoteDAO.insert gives back.
     */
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

    /**
     * Sends a down and an up at one point, 50 ms apart and sharing down time t, so the map
     * receives them as one press-and-release gesture.
     */
    private static void tap(MapView map, int x, int y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapPinsNotesWithAPlaceAndTheBalloonOpensTheNote() throws Exception {
        // Three notes are saved, one without coordinates. Only the two with a place should become
        // pins, and Market, created last at 2000, is expected first.
        saveNote("No place", 1000L, null);
        saveNote("Harbour", 1500L, place(-33.04, -71.62));
        saveNote("Market", 2000L, place(50.45, 30.52));

        Activity map = Dashboard.openMenu(R.string.listMenuItem_map);
        assertTrue(map instanceof GeoNotesActivity);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // The NotesOverlay may not be present yet when setup returns, so the test polls until it
        // exists.
        waitFor(() -> notesOverlay(mapView) != null);
        NotesOverlay pins = notesOverlay(mapView);
        assertEquals(2, pins.size());
        assertEquals("Market", pins.getItem(0).getNote().getTitle());

        Point pin = mapView.getProjection().toPixels(pins.getItem(0).getPoint(), null);
        // Taps 5 pixels above the pin's projected point. The balloon that appears holds
        // balloon_inner_layout, and clicking it should start NoteReadingActivity.
        tap(mapView, pin.x, pin.y - 5);
        mapView.findViewById(R.id.balloon_inner_layout).performClick();

        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(NoteReadingActivity.class.getName(), open.getComponent().getClassName());
        Activity reading = Robolectric.buildActivity(NoteReadingActivity.class, open).setup().get();
        // saveNote stores the title plus " text" as the body, so Market's text reads "Market
        // text".
        assertEquals("Market text", ((TextView) reading.findViewById(R.id.noteText)).getText().toString());
    }

    @Test
    public void balloonOfANoteWithAPictureFileShowsItsThumbnail() throws Exception {
        Note note = saveNote("Market", 2000L, place(50.45, 30.52));
        Attachment picture = new Attachment();
        picture.setType("image/*");
        picture.setUri(Uri.parse("file:///sdcard/Download/market.jpg"));
        // The rows AttachmentDAO inserts are passed to NoteAttachmentJoinDAO to link them to the
        // note.
        new NoteAttachmentJoinDAO(ctx).insertAttachments(note,
                new AttachmentDAO(ctx).insert(Arrays.asList(picture)));

        // Started directly: the dashboard's notes list does not show such a note yet.
        Activity map = Robolectric.buildActivity(GeoNotesActivity.class).setup().get();
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        waitFor(() -> notesOverlay(mapView) != null);
        Point pin = mapView.getProjection().toPixels(notesOverlay(mapView).getItem(0).getPoint(), null);
        tap(mapView, pin.x, pin.y - 5);
        // One picture attachment should give exactly one thumbnail child in the balloon's
        // attachment container.
        assertEquals(1, ((ViewGroup) mapView.findViewById(R.id.attachmentContainer)).getChildCount());
    }

    @Test
    public void notesMapShowsTheUserPlaceOnceTheNotesLoad() throws Exception {
        saveNote("Market", 2000L, place(50.45, 30.52));
        // The Coordinates from LocationUtils.getInstance are changed in place and flagged as
        // changed, so the map has a user place to show. The finally block clears the flag so later
        // tests that reach the same instance do not inherit it.
        Coordinates here = LocationUtils.getInstance(ctx).getCoordinates();
        here.setLatitude(50.44);
        here.setLongtitude(30.51);
        here.setChanged(true);
        try {
            Activity map = Dashboard.openMenu(R.string.listMenuItem_map);
            final MapView mapView = (MapView) map.findViewById(R.id.mapView);
            waitFor(() -> notesOverlay(mapView) != null);
            final List<Point> drawn = new ArrayList<Point>();
            // Records the centre of every bitmap drawn; for example, a 20 by 30 bitmap at left
            // 100, top 200 is logged as (110, 215).
            Canvas canvas = new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                    // The marker's centre.
                    drawn.add(new Point((int) left + bitmap.getWidth() / 2, (int) top + bitmap.getHeight() / 2));
                }
            };
            for (Overlay overlay : mapView.getOverlays()) {
                // Each overlay is drawn with shadow false; the user's projected point must then
                // equal one recorded marker centre exactly.
                overlay.draw(canvas, mapView, false);
            }
            assertTrue(drawn.contains(mapView.getProjection().toPixels(here.toGeoPoint(), null)));
        } finally {
            here.setChanged(false);
        }
    }

    /**
     * Returns the first NotesOverlay on the map, or null while none is present, which is what the
     * waitFor conditions poll for.
     */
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
        // The new-note row opens the creation screen, whose location button must start the picker
        // for a result with the request code the test expects.
        Activity creation = Dashboard.openMenu(R.string.listMenuItem_newNote);
        ((EditText) creation.findViewById(R.id.noteText)).setText("meet here");
        creation.findViewById(R.id.toolbarLocation).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(creation).getNextStartedActivityForResult();
        assertEquals(606, pick.requestCode);
        GeoActivity geo = Robolectric.buildActivity(GeoActivity.class, pick.intent).setup().get();
        MapView mapView = (MapView) geo.findViewById(R.id.mapView);
        // Picks a point 30 px right of and 40 px below the map's centre. It is converted to a
        // GeoPoint before tapping, so the expected place does not depend on any map movement the
        // tap causes.
        int x = mapView.getWidth() / 2 + 30;
        int y = mapView.getHeight() / 2 + 40;
        GeoPoint tapped = mapView.getProjection().fromPixels(x, y);
        tap(mapView, x, y);
        geo.findViewById(R.id.btnSaveGeo).performClick();

        assertTrue(geo.isFinishing());
        // Hands the picker's result code and intent back to the creation screen, as the system
        // would when the picker finishes.
        shadowOf(creation).receiveResult(pick.intent, shadowOf(geo).getResultCode(),
                shadowOf(geo).getResultIntent());
        // The test expects finishing the creation screen to store the note, which the checks below
        // then read through NoteDAO.
        creation.finish();

        List<Note> notes = new NoteDAO(ctx).fetchNewest(0);
        assertEquals(1, notes.size());
        assertEquals("meet here", notes.get(0).getText());
        // Compares in degrees: a latitudeE6 of 50451234 is 50.451234, matched within 1e-6.
        assertEquals(tapped.getLatitudeE6() / 1E6, notes.get(0).getCoordinates().getLatitude(), 1e-6);
        assertEquals(tapped.getLongitudeE6() / 1E6, notes.get(0).getCoordinates().getLongtitude(), 1e-6);
    }

    /**
     * Builds a GPS fix whose wall-clock time and elapsed realtime both grow with seconds; for
     * example, 2 gives 2000 ms and 2,000,000,000 ns, so a higher seconds value is a newer fix on
     * both clocks.
     */
    private static Location fix(double lat, double lon, float accuracy, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(seconds * 1000);
        location.setElapsedRealtimeNanos(seconds * 1000000000L);
        return location;
    }

    @Test
    public void placePickerCentresOnTheMoreAccurateFix() {
        GeoActivity geo = Robolectric.buildActivity(GeoActivity.class).setup().get();
        ShadowLocationManager gps = shadowOf((LocationManager) geo.getSystemService(Context.LOCATION_SERVICE));
        // Fixes arrive with accuracy 500, 20 and 900 metres. The map must centre on the 20 m fix
        // at 50.45 (50450000 in E6), even though the 900 m fix comes last.
        gps.simulateLocation(fix(50.40, 30.50, 500, 1));
        gps.simulateLocation(fix(50.45, 30.52, 20, 2));
        gps.simulateLocation(fix(50.30, 30.30, 900, 3));
        ShadowLooper.idleMainLooper();
        assertEquals(50450000, ((MapView) geo.findViewById(R.id.mapView)).getMapCenter().getLatitudeE6());
    }

    @Test
    public void placePickerListensForFixesOnlyWhileShown() {
        ActivityController<GeoActivity> controller = Robolectric.buildActivity(GeoActivity.class).setup();
        ShadowLocationManager gps = shadowOf((LocationManager) controller.get()
                .getSystemService(Context.LOCATION_SERVICE));
        // After pause and stop, no location listener may remain registered.
        controller.pause().stop();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        controller.start().resume();
        // After start and resume, a new fix must recentre the map, which shows that listening has
        // resumed.
        gps.simulateLocation(fix(50.45, 30.52, 20, 1));
        ShadowLooper.idleMainLooper();
        assertEquals(50450000, ((MapView) controller.get().findViewById(R.id.mapView)).getMapCenter().getLatitudeE6());
    }

    @Test
    public void geoNoteShowsThePinAtTheNotePlace() {
        Note note = saveNote("Market", 2000L, place(50.45, 30.52));
        // The reading screen gets the stored note as a Parcelable extra keyed by the Note class
        // name.
        Intent read = new Intent(ctx, NoteReadingActivity.class).putExtra(Note.class.getName(),
                new NoteDAO(ctx).fetchNewest(0).get(0));
        Activity reading = Robolectric.buildActivity(NoteReadingActivity.class, read).setup().get();
        reading.findViewById(R.id.toolbarLocationNoteRead).performClick();

        Intent show = shadowOf(reading).getNextStartedActivity();
        Activity geoNote = Robolectric.buildActivity(GeoNoteActivity.class, show).setup().get();
        MapView mapView = (MapView) geoNote.findViewById(R.id.mapViewNote);
        final int[] drawn = new int[2];
        // Records the bottom-centre of the drawn pin; for example, a 24 by 40 bitmap at left 88,
        // top 160 gives (100, 200).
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
        // The pin's tip must lie within 1 px of the note's projected place, allowing for the
        // integer casts in the recorded point.
        assertEquals(expected.x, drawn[0], 1);
        assertEquals(expected.y, drawn[1], 1);
    }
}
