/*
 * Drives the sync service end to end against the server that received reads from. Sharing is
 * turned on through the Preferences screen, notes are saved straight through the DAOs, SyncStarter
 * starts the send and runSyncService runs it. The posts each social host received are then
 * searched by their text. setUp clears the in-memory state a new process would lack, so each test
 * starts from what is stored.
 */
package ua.renlalix.deepmemo.network;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.ui.Preferences;

import static org.junit.Assert.assertEquals;
import static ua.renlalix.deepmemo.StandIns.approveTwitter;
import static ua.renlalix.deepmemo.StandIns.newProcess;
import static ua.renlalix.deepmemo.StandIns.received;
import static ua.renlalix.deepmemo.StandIns.runSyncService;
import static ua.renlalix.deepmemo.StandIns.tap;
import static ua.renlalix.deepmemo.StandIns.waitFor;

/**
 * Public notes shared by the sync service (SyncService -> SyncHelper.sendNote) to the stand-in
 * server's graph.facebook.com, api.twitter.com and api.vk.com (run with stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSharingTest {

    /**
     * The image's picture link: the tests expect it in the Facebook post's picture field and at
     * the end of the VK message.
     */
    private static final String PICASA_URL = "https://picasaweb.google.com/data/media/api/user/default/photoid/7";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        newProcess();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void publicNoteIsPostedToFacebookAndTwitterPrivateNoteNowhere() throws Exception {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // The rows are tapped as a user would tap them; the Twitter row opens the sign-in dialog
        // that approveTwitter completes.
        tap(settings, "shareFacebook");
        tap(settings, "shareTwitter");
        approveTwitter();
        final UserCredentials credentials = new UserCredentials(mApp);
        // Polls until the stored Twitter share flag is on, so the sign-in has finished before any
        // note is sent.
        waitFor(credentials::isTwitterShare);

        // nanoTime makes each text unique, so posts left on the server from earlier runs are not
        // counted.
        final String publicText = "Public note " + System.nanoTime();
        String privateText = "Private note " + System.nanoTime();
        Note publicNote = saveNoteWithImage(publicText, true);
        // The last constructor argument is the public flag, as in saveNoteWithImage; false marks
        // this note as private.
        Note privateNote = new Note("Diary", privateText, null, false);
        privateNote.setCreationTime(publicNote.getCreationTime() + 1000);
        new NoteDAO(mApp).insert(privateNote);

        // Starts the service for the unsynced notes; runSyncService then handles its intent on
        // this thread to the end.
        new SyncStarter(mApp).startSendUnsyncedNotes();
        runSyncService();

        // Waits until exactly one tweet carries the public text; the other checks each read the
        // received posts once.
        waitFor(() -> withText(received("api.twitter.com"), "text", publicText).size() == 1);
        assertEquals(0, withText(received("api.twitter.com"), "text", privateText).size());
        List<JSONObject> posts = withText(received("graph.facebook.com"), "message", publicText);
        assertEquals(1, posts.size());
        assertEquals(PICASA_URL, posts.get(0).getString("picture"));
        assertEquals(0, withText(received("graph.facebook.com"), "message", privateText).size());
    }

    @Test
    public void publicNoteIsPostedToTheVkWallWithAStoredToken() throws Exception {
        // Only a stored VK token is set up here, with no settings taps.
        mApp.getSharedPreferences("vk_session", Context.MODE_PRIVATE).edit()
                .putString("access_token", "vk-token-42").commit();
        String text = "Wall note " + System.nanoTime();
        Note note = saveNoteWithImage(text, true);

        new SyncStarter(mApp).startSendNote(note);
        runSyncService();

        // The VK message is the note text, then "\n\r", then the picture link, so the match needs
        // the whole string.
        List<JSONObject> posts = withText(received("api.vk.com"), "message", text + "\n\r" + PICASA_URL);
        assertEquals(1, posts.size());
        assertEquals("vk-token-42", posts.get(0).getString("access_token"));
    }

    private Note saveNoteWithImage(String text, boolean isPublic) {
        // The note is inserted first so the join can link it; the image has a content uri and a
        // Picasa link but no file path.
        Note note = new NoteDAO(mApp).insert(new Note("Trip", text, null, isPublic));
        Attachment image = new Attachment();
        image.setType("image/jpeg");
        image.setUri(Uri.parse("content://media/external/images/media/7"));
        image.setPicasaUrl(PICASA_URL);
        List<Attachment> attachments = new ArrayList<Attachment>();
        attachments.add(image);
        new AttachmentDAO(mApp).insert(attachments);
        new NoteAttachmentJoinDAO(mApp).insertAttachments(note, attachments);
        return note;
    }

    /**
     * Returns every item whose field equals the text exactly; optString gives "" for an item
     * without the field, which never matches a non-empty text.
     */
    private static List<JSONObject> withText(JSONArray items, String field, String text) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            if (text.equals(items.getJSONObject(i).optString(field))) {
                found.add(items.getJSONObject(i));
            }
        }
        return found;
    }
}
