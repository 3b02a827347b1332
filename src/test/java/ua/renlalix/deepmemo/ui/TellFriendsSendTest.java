package ua.renlalix.deepmemo.ui;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.network.SyncService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Invites picked in TellFriendsActivity go to the notes service when there is no Gmail compose screen.
 * Needs the stand-in server (stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class TellFriendsSendTest {

    @Test
    public void pickedContactsReachServerWithoutGmail() throws Exception {
        FeedbackSendTest.stub("POST", "/stub/reset");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        TellFriendsActivity activity = Robolectric.buildActivity(TellFriendsActivity.class).setup().get();
        ListView list = activity.getListView();
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        activity.findViewById(R.id.fragment_inviteConfirmation_btnConfirm).performClick();

        Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        JSONArray sent = FeedbackSendTest.received("tell_friends").getJSONObject(0).getJSONArray("contacts");
        assertEquals("[{\"name\":\"Ann Lee\",\"email\":\"ann@example.com\",\"phone\":\"+380501112233\"},"
                + "{\"name\":\"Bob Key\",\"email\":\"bob@example.com\"}]", sent.toString());
    }

    /** The device's contacts: Ann with a mobile and a home phone, Bob with a home phone only. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[] {1L, "Ann Lee"});
                c.addRow(new Object[] {2L, "Bob Key"});
                return c;
            } else if (path.matches("/contacts/\\d+")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[] {"1"});
                return c;
            } else if (path.equals("/data/emails")) {
                MatrixCursor c = new MatrixCursor(new String[] {Email.DATA, Email.TYPE});
                c.addRow(new Object[] {args[0].equals("1") ? "ann@example.com" : "bob@example.com", "1"});
                return c;
            } else if (path.equals("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER, Phone.TYPE});
                c.addRow(new Object[] {"+380440001122", Phone.TYPE_HOME});
                if (args[0].equals("1")) {
                    c.addRow(new Object[] {"+380501112233", Phone.TYPE_MOBILE});
                }
                return c;
            }
            return new MatrixCursor(new String[] {"data15"});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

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
}
