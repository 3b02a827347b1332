/*
 * Robolectric tests for the invite-friends screen, fed by an in-process contacts provider that is
 * registered under the ContactsContract authority before each test. The provider answers by URI
 * path with the contact list, a has-phone flag, a photo for contact 1, one e-mail per contact and,
 * for any other query, phone numbers. Tests open the screen (once from the dashboard), use waitFor
 * to let the asynchronous list loads finish, filter with the search box and tap rows. They then
 * check the confirmation panel, the outgoing mail intent, or what the sync service posts to the
 * server. The app database is closed after each test.
 */
package ua.renlalix.deepmemo.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.dao.DBHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.renlalix.deepmemo.StandIns.http;
import static ua.renlalix.deepmemo.StandIns.received;
import static ua.renlalix.deepmemo.StandIns.runSyncService;
import static ua.renlalix.deepmemo.StandIns.waitFor;

@RunWith(RobolectricTestRunner.class)
public class TellFriendsTest {

    /** The device's address book: id, name, e-mail; Anna has a 7x5 photo and a mobile, all have a home phone. */
    private static final Object[][] CONTACTS = {
            {1L, "Anna Brown", "anna@example.com"},
            {2L, "Ivan Petrov", "ivan@example.com"},
            {3L, "Oleg Sidorov", "oleg@example.com"},
    };

    /**
     * Answers only queries, choosing the result by path; the order of the checks matters because
     * "/contacts/1" would also pass the startsWith test below.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // The contact list carries only id and display name, one row per CONTACTS entry, in
            // array order.
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
                for (Object[] contact : CONTACTS) c.addRow(new Object[] {contact[0], contact[1]});
                return c;
            } else if (path.matches("/contacts/\\d+")) {
                MatrixCursor c = new MatrixCursor(new String[] {"has_phone_number"});
                c.addRow(new Object[] {"1"});
                return c;
            } else if (path.startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[] {"data15"});
                if (path.startsWith("/contacts/1/")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // A blank 7x5 bitmap compressed to PNG; the test later recognises it by its
                    // intrinsic width of 7.
                    Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                    c.addRow(new Object[] {png.toByteArray()});
                }
                return c;
            } else if (path.equals("/data/emails")) {
                MatrixCursor c = new MatrixCursor(new String[] {Email.DATA, Email.TYPE});
                // args[0] is taken as the contact id and turned into an array index, so id 2 reads
                // CONTACTS[1][2]; an id outside 1..3 throws.
                c.addRow(new Object[] {CONTACTS[Integer.parseInt(args[0]) - 1][2], "1"});
                return c;
            }
            // Every other query is treated as the phone lookup: each contact gets a home number,
            // and args[0] "1" adds a mobile one; the server test expects only that mobile number
            // in the payload, and no phone at all for contact 2.
            MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER, Phone.TYPE});
            c.addRow(new Object[] {"+380440001122", Phone.TYPE_HOME});
            if (args[0].equals("1")) {
                c.addRow(new Object[] {"+380501112233", Phone.TYPE_MOBILE});
            }
            return c;
        }

        /**
         * Type, insert, delete and update are not needed by the lookups and return null or zero.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void putContactsOnTheDevice() {
        // Installed before each test so that the activity's ContentResolver queries on the
        // contacts authority reach the Contacts class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void closeDb() {
        // Closes the app database after each test so that no open helper carries over into the
        // next one.
        DBHelper.closeDb();
    }

    @Test
    public void listsContactsFiltersAndConfirmsTheInvite() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Runs the work the dashboard posted to the main looper before its button is clicked.
        ShadowLooper.idleMainLooper();
        dashboard.findViewById(R.id.feedback_tellFriends).performClick();
        // The click only records the started intent; the test builds TellFriendsActivity from it
        // itself.
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        TellFriendsActivity friends = Robolectric.buildActivity(TellFriendsActivity.class, open).setup().get();
        ListView list = friends.getListView();

        // Rows load asynchronously, so the test waits for both the adapter count and the laid-out
        // children to reach 3.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        assertTrue(list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        ImageView annaPhoto = (ImageView) list.getChildAt(0).findViewById(R.id.listrow_contact_userpic);
        // The photo arrives after the rows; a width of 7 proves that the provider's bitmap was
        // decoded into the first row.
        waitFor(() -> annaPhoto.getDrawable().getIntrinsicWidth() == 7);
        assertTrue(annaPhoto.getDrawable().getIntrinsicWidth() == 7);

        ((EditText) friends.findViewById(R.id.listview_contacts_search)).setText("an");
        // "an" keeps 2 of the 3 names: the second contact contains it as typed, the first matches
        // only when case is ignored, and the third has neither.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertTrue(list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        // Position 1 of the filtered list must be the second contact, so filtering keeps the
        // original order.
        assertEquals("Ivan Petrov", ((android.widget.TextView) list.getChildAt(1)
                .findViewById(R.id.listrow_contact_username)).getText().toString());

        // Tapping a row picks the contact and shows the confirmation panel.
        shadowOf(list).performItemClick(1);
        View confirmation = friends.findViewById(R.id.fragment_inviteConfirmation_container);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        friends.findViewById(R.id.fragment_inviteConfirmation_btnConfirm).performClick();

        // Confirming starts an intent addressed to GMAIL_PACKAGE that carries only the picked
        // address, and finishes the screen.
        Intent send = shadowOf(friends).getNextStartedActivity();
        assertEquals(TellFriendsActivity.GMAIL_PACKAGE, send.getComponent().getPackageName());
        assertArrayEquals(new String[] {"ivan@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(friends.isFinishing());
    }

    @Test
    public void cancelInAFilteredListClearsItsSelection() throws Exception {
        // Built directly, without the dashboard; the default intent is enough for the screen.
        TellFriendsActivity friends = Robolectric.buildActivity(TellFriendsActivity.class).setup().get();
        ListView list = friends.getListView();
        waitFor(() -> list.getChildCount() == 3);
        ((EditText) friends.findViewById(R.id.listview_contacts_search)).setText("an");
        waitFor(() -> list.getChildCount() == 2);
        shadowOf(list).performItemClick(1);
        // Cancel is pressed while the list is filtered, so the selection must be cleared at the
        // filtered position 1.
        friends.findViewById(R.id.fragment_inviteConfirmation_btnCancel).performClick();

        // Checks both that the box is cleared and that the row at position 1 is still the contact
        // that was picked.
        waitFor(() -> !((CheckBox) list.getChildAt(1).findViewById(R.id.listrow_contact_isSelected)).isChecked());
        assertEquals("Ivan Petrov", ((TextView) list.getChildAt(1).findViewById(R.id.listrow_contact_username))
                .getText().toString());
    }

    /** Needs the stand-in server (stubs/with-server.sh). */
    @Test
    public void withoutGmailPickedContactsReachTheServer() throws Exception {
        // Clears the requests the server has recorded, so received() sees only this test's post.
        http("POST", "http://notes-service.example/stub/reset");
        // With activity checking on, startActivity fails for an intent that no activity resolves,
        // so the mail intent cannot start and the screen falls back to the server.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TellFriendsActivity friends = Robolectric.buildActivity(TellFriendsActivity.class).setup().get();
        ListView list = friends.getListView();
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(list.getChildCount() == 3);

        // Unfiltered, positions 0 and 1 are the first two contacts, picked in that order.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        friends.findViewById(R.id.fragment_inviteConfirmation_btnConfirm).performClick();
        // The toast and finish happen at once; nothing reaches the server until the sync service
        // runs below.
        assertEquals(friends.getString(R.string.notification_invitesSent), ShadowToast.getTextOfLatestToast());
        assertTrue(friends.isFinishing());

        runSyncService();
        // The first recorded request to the tell_friends action; its contacts keep the pick order,
        // and only the first carries a phone key.
        JSONArray sent = received("notes-service.example?action=tell_friends").getJSONObject(0).getJSONArray("contacts");
        assertEquals("[{\"name\":\"Anna Brown\",\"email\":\"anna@example.com\",\"phone\":\"+380501112233\"},"
                + "{\"name\":\"Ivan Petrov\",\"email\":\"ivan@example.com\"}]", sent.toString());
    }
}
