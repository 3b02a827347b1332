package ua.renlalix.deepmemo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;



import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ua.renlalix.deepmemo.network.SyncService;

/**
 * Test helpers for jobs that run against the stand-in server (stubs/server): the Google account
 * on the host, running the started SyncService, reading what the stand-ins stored.
 */
public final class StandIns {

    /** The GreenMail account stubs/start.sh creates. */
    public static final String USER = "user@gmail.com";
    public static final String PASSWORD = "stubmail";

    private StandIns() {
    }

    /** Adds the Google account to the host's AccountManager with a token of this type. */
    public static Account googleAccount(String tokenType, String token) {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(USER, "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, tokenType, token);
        return account;
    }

    /** Idles the main looper until done holds (worker threads report through it), at most 30 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the next started SyncService intent as its worker thread would; returns the intent. */
    public static Intent runSyncService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        Method handle = WakefulIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ShadowLooper.idleMainLooper();
        return intent;
    }

    public static String http(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The newest message with this subject in the test account's inbox, read over IMAPS. */
    public static MimeMessage mail(String subject) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imaps");
        store.connect("imap.gmail.com", 993, USER, PASSWORD);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            MimeMessage found = null;
            for (Message message : inbox.getMessages()) {
                if (subject.equals(message.getSubject())) {
                    found = new MimeMessage((MimeMessage) message);
                }
            }
            return found;
        } finally {
            store.close();
        }
    }
}
