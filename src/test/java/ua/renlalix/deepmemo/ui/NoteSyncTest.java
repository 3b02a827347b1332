/*
 * Checks that notes saved in the local database reach Gmail, Google Docs, Spreadsheets and Picasa
 * when the dashboard syncs them, using StandIns helpers to run the sync service, fetch delivered
 * mail and query HTTP endpoints. Each test sets credentials through UserCredentials and saves
 * notes through the DAOs with saveNote. It then triggers a sync either as a new note returned from
 * the editor (createNote) or from the menu (menuSync), and both end in StandIns.runSyncService
 * before any result is checked. The Authenticator shadow, registered through @Config, answers
 * token invalidation by storing a "renewed-" token, so the Docs and Picasa tests can see that the
 * app invalidated its first token and read the new one.
 */
package ua.renlalix.deepmemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.StandIns;
import ua.renlalix.deepmemo.dao.AttachmentDAO;
import ua.renlalix.deepmemo.dao.DBHelper;
import ua.renlalix.deepmemo.dao.NoteAttachmentJoinDAO;
import ua.renlalix.deepmemo.dao.NoteDAO;
import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.util.NoteConventer;

/**
 * Notes synced from the dashboard to the user's Google services, against the stand-in server:
 * Gmail (GreenMail), Docs and Spreadsheets, Picasa.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoteSyncTest.Authenticator.class)
public class NoteSyncTest {

    @After
    public void closeDb() {
        DBHelper.closeDb();
    }

    /**
     * Token type for the Docs and Spreadsheets feeds, used both to seed the account and by
     * Authenticator to find tokens to renew.
     */
    private static final String DOCS_SCOPE = "oauth2:https://spreadsheets.google.com/feeds/ https://docs.google.com/feeds/";

    /** A device's authenticator: a token the app invalidates is replaced by a new one. */
    @Implements(AccountManager.class)
    public static class Authenticator extends ShadowAccountManager {
        @Implementation
        protected void invalidateAuthToken(String accountType, String authToken) {
            // Every account of the type is checked under both token types, and only a token equal
            // to the invalidated one is replaced. For example, invalidating "docs-token" stored
            // under DOCS_SCOPE leaves "renewed-docs-token", which the Docs test waits for.
            for (Account account : getAccountsByType(accountType)) {
                for (String type : new String[] {DOCS_SCOPE, "lh2"}) {
                    if (authToken.equals(peekAuthToken(account, type))) {
                        setAuthToken(account, type, "renewed-" + authToken);
                    }
                }
            }
        }
    }

    /** A JPEG whose comment segment carries this text. */
    private static File jpeg(Context context, String name, String comment) throws Exception {
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The byte after the zero is text.length + 2 narrowed to one byte. For "photo bytes"
            // (11 bytes) it is 13, and the whole file is 6 + 11 + 2 = 19 bytes.
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe, 0, (byte) (text.length + 2)});
            out.write(text);
            out.write(new byte[] {(byte) 0xff, (byte) 0xd9});
        }
        return file;
    }

    /** Saves a note with its attachments as the note editor does. */
    private static Note saveNote(Context context, String title, String text, String type, File file) {
        List<Attachment> attachments = new ArrayList<Attachment>();
        // With a null file the note gets no attachments, and type is ignored.
        if (file != null) {
            Attachment attachment = new Attachment();
            attachment.setType(type);
            attachment.setFilePath(file.getPath());
            // Pictures come from the media store, whose ids the notes list reads from the uri.
            attachment.setUri(Uri.parse("content://media/external/images/media/" + file.length()));
            attachments.add(attachment);
        }
        Note note = new Note(title, text);
        note.setCreationTimeToNow();
        note = new NoteDAO(context).insert(note);
        attachments = new AttachmentDAO(context).insert(attachments);
        new NoteAttachmentJoinDAO(context).insertAttachments(note, attachments);
        // The stored attachments are also set on the returned Note, so the editor result in
        // createNote and NoteConventer see them.
        note.setAttachments(attachments);
        return note;
    }

    /** The note editor returns a new note to the dashboard, which sends it; runs that sync. */
    private static void createNote(DashboardActivity dashboard, Note note) throws Exception {
        dashboard.createTextClicked();
        Intent editor = shadowOf(dashboard).getNextStartedActivity();
        // The dashboard's start request for the editor is passed back as if the editor returned
        // RESULT_OK with the note. This must happen before runSyncService, since the result is
        // what hands the note to the dashboard for sending.
        shadowOf(dashboard).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra(Note.class.getName(), note));
        StandIns.runSyncService();
    }

    private static void menuSync(DashboardActivity dashboard) throws Exception {
        // The menu click only asks for a sync, and runSyncService then carries it out.
        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        StandIns.runSyncService();
    }

    private static Notification notification(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String statusBarTitle(DashboardActivity dashboard) {
        // The title view sits inside the status bar view and is looked up within it.
        return ((TextView) dashboard.findViewById(R.id.statusBar).findViewById(R.id.title)).getText().toString();
    }

    private static DashboardActivity dashboardWithGmail(String password) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The Gmail account is written after the dashboard is set up, so the sync that follows
        // reads these values.
        UserCredentials credentials = new UserCredentials(dashboard);
        credentials.setGmailAccount(StandIns.USER);
        credentials.setGmailPassword(password);
        return dashboard;
    }

    private static String html(MimeMessage mail) throws Exception {
        // Body part 0 holds the HTML text, and any attachments follow it.
        return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
    }

    @Test
    public void newNoteArrivesInGmailWithItsAttachment() throws Exception {
        DashboardActivity dashboard = dashboardWithGmail(StandIns.PASSWORD);
        // nanoTime makes the title unique, so looking the mail up by title matches only this
        // test's message.
        String title = "New note " + System.nanoTime();
        File photo = jpeg(dashboard, "photo.jpg", "photo bytes");
        Note note = saveNote(dashboard, title, "Buy milk", "image/jpeg", photo);

        createNote(dashboard, note);

        MimeMessage mail = StandIns.mail(title);
        assertNotNull(mail);
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        // Two parts: the HTML body and the one photo.
        assertEquals(2, parts.getCount());
        // toMessageHtml is given null here because no OCR text applies.
        assertEquals(new NoteConventer(dashboard, note).toMessageHtml(null), html(mail));
        assertEquals("photo.jpg", parts.getBodyPart(1).getFileName());
        // The attached bytes must be as long as the file on disk, which is 19 bytes for this
        // photo.
        assertEquals(photo.length(), ((MimeBodyPart) parts.getBodyPart(1)).getInputStream().readAllBytes().length);
        // When no note is left unsynced, fetchAllUnsynced returns null rather than an empty list.
        assertNull(new NoteDAO(dashboard).fetchAllUnsynced());
        assertEquals(dashboard.getString(R.string.notification_syncNoteUploaded),
                notification(dashboard).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void menuSyncMailsUnsyncedNotesAndShowsTheCount() throws Exception {
        DashboardActivity dashboard = dashboardWithGmail(StandIns.PASSWORD);
        String first = "First " + System.nanoTime();
        String second = "Second " + System.nanoTime();
        saveNote(dashboard, first, "one", null, null);
        saveNote(dashboard, second, "two", null, null);

        menuSync(dashboard);

        assertNotNull(StandIns.mail(first));
        assertTrue(html(StandIns.mail(second)).contains("two"));
        assertNull(new NoteDAO(dashboard).fetchAllUnsynced());
        Notification shown = notification(dashboard);
        // With two notes sent, the plural message is formatted with the count 2.
        assertEquals(String.format(dashboard.getString(R.string.notification_syncNotesUploaded), 2),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.contentIntent);
        assertEquals(dashboard.getString(R.string.notes_synced), statusBarTitle(dashboard));
    }

    @Test
    public void menuSyncRightAfterSigningInMailsTheNotes() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        String title = "After sign-in " + System.nanoTime();
        saveNote(dashboard, title, "text", null, null);
        // No Gmail account is stored yet, so the sync menu item opens the auth dialog. The sync
        // runs only after the dialog's button is pressed with an email and password.
        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        Dialog auth = ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.txt_auth_email)).setText(StandIns.USER);
        ((EditText) auth.findViewById(R.id.txt_auth_password)).setText(StandIns.PASSWORD);
        auth.findViewById(R.id.btn_auth_sync).performClick();

        StandIns.runSyncService();
        assertNotNull(StandIns.mail(title));
    }

    @Test
    public void failedSendMarksNothingSyncedAndShowsTheFailure() throws Exception {
        // A wrong password makes the mail send fail.
        DashboardActivity dashboard = dashboardWithGmail("wrong-password");
        saveNote(dashboard, "Not sent " + System.nanoTime(), "text", null, null);

        menuSync(dashboard);

        // After the failed send the one note remains unsynced.
        assertEquals(1, new NoteDAO(dashboard).fetchAllUnsynced().size());
        assertEquals(dashboard.getString(R.string.notification_syncFail),
                notification(dashboard).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(dashboard.getString(R.string.notification_syncFail), statusBarTitle(dashboard));
    }

    @Test
    public void ocrTextFromDocsIsInTheMail() throws Exception {
        DashboardActivity dashboard = dashboardWithGmail(StandIns.PASSWORD);
        UserCredentials credentials = new UserCredentials(dashboard);
        credentials.setOCR(true);
        credentials.setGoogleDocsShare(true);
        // OCR is switched on together with Docs sharing and a Docs token.
        credentials.setGoogleDocsToken("docs-token");
        String title = "Scan " + System.nanoTime();
        Note note = saveNote(dashboard, title, "", "image/jpeg", jpeg(dashboard, "scan.jpg", "Meeting at noon"));

        createNote(dashboard, note);

        // The mail must carry "Meeting at noon", the same string written into the scan's JPEG,
        // while the note's own text is empty.
        assertEquals(new NoteConventer(dashboard, note).toMessageHtml("Meeting at noon"), html(StandIns.mail(title)));
    }

    @Test
    public void docsSwitchTakesTokenThenNotesAndStatisticsAreSaved() throws Exception {
        // Both endpoints are reset first, so the listings read below hold only this test's
        // uploads, and statisticsRow can require exactly one spreadsheet.
        StandIns.http("POST", "https://docs.google.com/stub/reset");
        StandIns.http("POST", "https://spreadsheets.google.com/stub/reset");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Seeds a Google account holding "docs-token" under DOCS_SCOPE.
        StandIns.googleAccount(DOCS_SCOPE, "docs-token");
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        StandIns.tap(preferences, "googleDocs");
        final UserCredentials credentials = new UserCredentials(preferences);
        // The stored token becomes "renewed-docs-token" only if the app invalidated the first
        // token through Authenticator and then read the new one.
        StandIns.waitFor(() -> "renewed-docs-token".equals(credentials.getGoogleDocsToken()));
        // Exactly one broadcast with this status bar action is sent while the switch is turned on.
        assertEquals(1, shadowOf(preferences.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "ua.renlalix.deepmemostatusBarSettings".equals(sent.getAction())).count());
        assertTrue(credentials.isGoogleDocsShare());
        assertEquals(StandIns.USER, credentials.getGoogleDocsAccount());

        Note trip = saveNote(dashboard, "Trip", "Pack bags", "image/jpeg", jpeg(dashboard, "beach.jpg", "sand"));
        Attachment sea = new Attachment();
        sea.setType("image/jpeg");
        sea.setFilePath(jpeg(dashboard, "sea.jpg", "waves").getPath());
        sea.setUri(Uri.parse("content://media/external/images/media/99"));
        // A second image is linked to the same note, so Trip has two images, beach.jpg and
        // sea.jpg.
        new NoteAttachmentJoinDAO(dashboard).insertAttachments(trip, new AttachmentDAO(dashboard).insert(Arrays.asList(sea)));
        menuSync(dashboard);

        List<String> stored = new ArrayList<String>();
        JSONArray docs = new JSONArray(StandIns.http("GET", "https://docs.google.com/stub/docs"));
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            // Each stored item becomes "kind folder/title", for example "file
            // deepmemo/image/beach.jpg".
            stored.add(doc.getString("kind") + " " + doc.getString("folder") + "/" + doc.getString("title"));
        }
        // containsAll lets other stored items exist. The list is passed as the message, so a
        // failure shows what was stored.
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("document deepmemo/notes/Trip",
                "file deepmemo/image/beach.jpg", "spreadsheet deepmemo/statistics.ods")));
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        // Today's row reads date, 1 text note, 2 images, and empty video, audio and drawing cells,
        // after one note with two images was synced.
        assertEquals("[\"" + today + "\",\"1\",\"2\",\"\",\"\",\"\"]", statisticsRow());

        saveNote(dashboard, "Later", "Call home", null, null);
        menuSync(dashboard);

        // After a second note with no attachment, the same row now counts 2 notes while images
        // stay 2. statisticsRow still requires exactly two rows, so the row for today was updated
        // rather than a new one added.
        assertEquals("[\"" + today + "\",\"2\",\"2\",\"\",\"\",\"\"]", statisticsRow());
    }

    private static String statisticsRow() throws Exception {
        JSONArray sheets = new JSONArray(StandIns.http("GET", "https://spreadsheets.google.com/stub/spreadsheets"));
        assertEquals(1, sheets.length());
        JSONArray rows = sheets.getJSONObject(0).getJSONArray("worksheets").getJSONObject(0).getJSONArray("rows");
        // Row 0 must be the fixed header, and the row after it is the only data row.
        assertEquals("[\"Date\",\"Text\",\"Image\",\"Video\",\"Audio\",\"Drawing\"]", rows.getJSONArray(0).toString());
        assertEquals(2, rows.length());
        return rows.getJSONArray(1).toString();
    }

    @Test
    public void picasaSwitchThenDrawingIsUploadedAndKeepsItsUrl() throws Exception {
        StandIns.http("POST", "https://picasaweb.google.com/stub/reset");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // "lh2" is the token type Authenticator also renews.
        StandIns.googleAccount("lh2", "picasa-token");
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        StandIns.tap(preferences, "picasa");
        final UserCredentials credentials = new UserCredentials(preferences);
        // The wait ends once Picasa sharing is stored as on, and by then the token must already be
        // the renewed one.
        StandIns.waitFor(() -> credentials.isPicasaShare());
        assertEquals("renewed-picasa-token", credentials.getPicasaToken());
        File drawing = jpeg(dashboard, "drawing.jpg", "lines");
        // The attachment type "paint" marks the drawing.
        Note note = saveNote(dashboard, "Sketch", "", "paint", drawing);

        createNote(dashboard, note);

        // The notification's content intent carries the Note as it was sent, so the attachment's
        // Picasa url can be read from it.
        Note sent = shadowOf(notification(dashboard).contentIntent).getSavedIntent().getParcelableExtra(Note.class.getName());
        String url = sent.getAttachments().get(0).getPicasaUrl();
        // After the reset the first listed photo is this drawing. Its url must match the one kept
        // on the attachment, and its size the file's length.
        JSONObject photo = new JSONArray(StandIns.http("GET", "https://picasaweb.google.com/stub/photos")).getJSONObject(0);
        assertEquals("drawing.jpg", photo.getString("title"));
        assertEquals(photo.getString("url"), url);
        assertEquals(drawing.length(), photo.getLong("size"));
        assertNull(new NoteDAO(dashboard).fetchAllUnsynced());
    }
}
