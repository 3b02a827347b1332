/*
 * Drives the note reading screen through Robolectric, mostly by the path a user takes: setUp
 * stores one note with a place and an audio attachment through the three DAOs, and openFirstNote
 * starts the dashboard, clicks that note in the archive list and builds NoteReadingActivity from
 * the intent the dashboard recorded. From the reader the tests follow further steps by hand,
 * building the map or editor activity from the intent the reader recorded, or checking the chooser
 * and broadcast intents it sent. One test skips the dashboard and opens the reader directly with a
 * note extra. tearDown calls DBHelper.closeDb after every test.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Coordinates;
import ua.renlalix.deepmemo.model.Note;

@RunWith(RobolectricTestRunner.class)
public class NoteReadingTest {
    /**
     * Application context used for the DAOs and for the package name that broadcasts are compared
     * against.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by openFirstNote and kept so that editedNoteShowsInArchive can read the same dashboard's
     * archive after the edit.
     */
    private DashboardActivity mDashboard;

    @Before
    public void setUp() {
        // The executor runs each task's background part inline on the calling thread, so loading
        // and saving do not depend on pool thread timing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // A saved note with a voice recording and a place, as NoteCreationActivity stores it.
        Note note = new Note("Trip", "Meet at the old bridge");
        note.setCreationTimeToNow();
        note.setCoordinates(50.45, 30.52, "Kyiv");
        // The note returned by insert replaces the local one, and the join insert below links
        // attachments to that returned note.
        note = new NoteDAO(ctx).insert(note);
        Attachment voice = new Attachment();
        voice.setType("audio/3gpp");
        voice.setFilePath("/sdcard/voice.3gp");
        voice.setUri(Uri.parse("file:///sdcard/voice.3gp"));
        List<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(voice);
        // Attachments are stored first, and the list AttachmentDAO.insert returns is what gets
        // linked to the note.
        new NoteAttachmentJoinDAO(ctx).insertAttachments(note, new AttachmentDAO(ctx).insert(attachments));
    }

    @After
    public void tearDown() {
        DBHelper.closeDb();
    }

    /** From the launcher to the dashboard, then a tap on the archive's first note. */
    private NoteReadingActivity openFirstNote() {
        mDashboard = Dashboard.start();
        // Page index 2 is the list this helper treats as the archive.
        ListView list = Dashboard.page(mDashboard, 2).getListView();
        // Row 0 is the search bar.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // The dashboard's start request is only recorded, so the reader is built from that intent
        // and gets exactly the extras the dashboard put in.
        Intent intent = shadowOf(mDashboard).getNextStartedActivity();
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(NoteReadingActivity.class, intent).setup().get();
    }

    @Test
    public void readingShowsTextAttachmentsAndPlace() {
        NoteReadingActivity reading = openFirstNote();

        assertEquals("Trip", ((TextView) reading.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Meet at the old bridge", ((TextView) reading.findViewById(R.id.noteText)).getText().toString());
        // One child, matching the single voice attachment stored in setUp.
        assertEquals(1, ((ViewGroup) reading.findViewById(R.id.noteAttachmentContainer)).getChildCount());

        reading.findViewById(R.id.toolbarLocationNoteRead).performClick();
        Intent map = shadowOf(reading).getNextStartedActivity();
        GeoNoteActivity place = Robolectric.buildActivity(GeoNoteActivity.class, map).setup().get();
        MapView mapView = (MapView) place.findViewById(R.id.mapViewNote);
        // Coordinates are checked in microdegrees: 50.45 × 1,000,000 = 50,450,000 and 30.52 ×
        // 1,000,000 = 30,520,000, as stored with setCoordinates in setUp.
        assertEquals(50450000, mapView.getMapCenter().getLatitudeE6());
        assertEquals(30520000, mapView.getMapCenter().getLongitudeE6());
    }

    @Test
    public void editedNoteShowsInArchive() {
        NoteReadingActivity reading = openFirstNote();
        reading.findViewById(R.id.toolbarEdit).performClick();
        // The editor is started for a result, so the recorded entry keeps the intent that
        // receiveResult needs further down.
        ShadowActivity.IntentForResult edit = shadowOf(reading).getNextStartedActivityForResult();
        NoteCreationActivity creation = Robolectric.buildActivity(NoteCreationActivity.class, edit.intent)
                .setup().get();
        ((EditText) creation.findViewById(R.id.noteText)).setText("Meet at the new bridge");
        creation.findViewById(R.id.btnSaveNote).performClick();

        // Robolectric does not pass results between activities on its own, so the editor's result
        // intent is handed back to the reader under the original request intent.
        shadowOf(reading).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(creation).getResultIntent());
        // Lets work posted to the main looper by the result handling run before the views are
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals("Meet at the new bridge", ((TextView) reading.findViewById(R.id.noteText)).getText().toString());
        // The archive on the kept dashboard must show the edited text as well, not only the
        // reader.
        Note listed = (Note) Dashboard.page(mDashboard, 2).getListAdapter().getItem(0);
        assertEquals("Meet at the new bridge", listed.getText());
        // A count of 1 means the new text is stored once after the save.
        assertEquals(1, new NoteDAO(ctx).search("new bridge", null).size());
        List<Intent> sent = shadowOf(reading).getBroadcastIntents();
        // The last broadcast the reader sent must be addressed to this app's own package.
        assertEquals(ctx.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void imageWithoutMediaIdAndFileOfUnknownTypeShowAsFiles() {
        Note note = new Note("Beach", "sunset");
        note = new NoteDAO(ctx).insert(note);
        Attachment photo = new Attachment();
        // The image has a file uri and no file path, unlike the media store uris other notes use.
        photo.setType("image/png");
        photo.setUri(Uri.parse("file:///sdcard/beach.png"));
        List<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(photo);
        Attachment file = new Attachment();
        // No type is set on this attachment.
        file.setUri(Uri.parse("file:///sdcard/beach.xyz"));
        attachments.add(file);
        new NoteAttachmentJoinDAO(ctx).insertAttachments(note, new AttachmentDAO(ctx).insert(attachments));

        // Opened with the note, as the map opens one.
        Intent read = new Intent(ctx, NoteReadingActivity.class).putExtra(Note.class.getName(), note);
        // The reader is built straight from an intent carrying the Note under its class name,
        // without going through the dashboard.
        Activity reading = Robolectric.buildActivity(NoteReadingActivity.class, read).setup().get();

        assertEquals("sunset", ((TextView) reading.findViewById(R.id.noteText)).getText().toString());
        // Both attachments appear as children of the container.
        assertEquals(2, ((ViewGroup) reading.findViewById(R.id.noteAttachmentContainer)).getChildCount());
    }

    @Test
    public void shareStartsSendChooserWithText() {
        NoteReadingActivity reading = openFirstNote();
        reading.findViewById(R.id.toolbarShare).performClick();

        Intent chooser = shadowOf(reading).getNextStartedActivity();
        // Sharing wraps the ACTION_SEND intent in a chooser that carries it in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the note text with share_signature appended directly after it, with
        // no separator.
        assertEquals("Meet at the old bridge" + ctx.getString(R.string.share_signature),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void discussSendsTheNoteToTheMessengerOnly() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "ua.renlalix.whatisay";
        // Registers a package with the shadow package manager so the reader finds it installed
        // before the discuss button is clicked.
        shadowOf(ctx.getPackageManager()).installPackage(messenger);
        NoteReadingActivity reading = openFirstNote();
        reading.findViewById(R.id.toolbarDiscuss).performClick();

        // Broadcasts are read from the application's shadow, and the last one sent is taken as the
        // discuss broadcast.
        List<Intent> sent = shadowOf(reading.getApplication()).getBroadcastIntents();
        Intent discuss = sent.get(sent.size() - 1);
        assertEquals("discuss_deepmemo", discuss.getAction());
        // The broadcast is limited to the one registered package.
        assertEquals("ua.renlalix.whatisay", discuss.getPackage());
        assertEquals("Meet at the old bridge", discuss.getStringExtra(Intent.EXTRA_TEXT));
    }
}
