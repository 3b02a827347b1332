/*
 * Robolectric tests of the web sign-in started from the login screen, with the test HTTP server
 * serving the sign-in pages. A WebView under Robolectric loads nothing, so the tests follow the
 * redirect themselves with HttpURLConnection, store the Set-Cookie value in CookieManager, and
 * call the WebView client's onPageFinished with the success URL; this makes the OAuth activity
 * finish with the cookie. The first test passes that result back to the login screen and checks
 * that the dashboard opens and a later API call sees the connected account. The second test
 * recreates the OAuth activity before signing in and checks that the result still carries a
 * cookie.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.api.ApiHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.renlalix.deepmemo.StandIns.http;
import static ua.renlalix.deepmemo.StandIns.waitFor;

/**
 * Signing in with "another account", from a long press on the login button: the web sign-in's
 * cookie opens the dashboard and goes with later API calls.
 * Needs the stand-in server (stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {

    @Test
    public void anotherAccountSignsInOnTheWebAndLaterCallsCarryTheCookie() throws Exception {
        // Resets the server so that its sign-in state starts empty.
        http("POST", "http://notes-service.example/stub/reset");
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // On a first launch the launcher's next started activity is the login screen, which is
        // built from that intent.
        LoginActivity login = (LoginActivity) Dashboard.open(shadowOf(launcher).getNextStartedActivity());
        // A long press opens a menu whose first entry must be the "another account" option.
        login.findViewById(R.id.login_btn_login).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.login_another_account),
                ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);

        // Choosing it starts the OAuth activity, which is built here from the recorded intent.
        Intent oauthIntent = shadowOf(login).getNextStartedActivity();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup().get();
        WebView webView = (WebView) oauth.findViewById(R.id.webview);
        String startUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://notes-service.example/action/google/oauth", startUrl);

        // what the WebView would do: follow the redirect and keep the cookie the success page sets
        String successUrl = open(startUrl).getHeaderField("Location");
        // Requested with redirects off and expected to answer 200; its Set-Cookie header is what
        // CookieManager keeps.
        HttpURLConnection success = open(successUrl);
        assertEquals(200, success.getResponseCode());
        CookieManager.getInstance().setCookie(successUrl, success.getHeaderField("Set-Cookie"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Reporting the success page as finished makes the activity read the cookie and finish;
        // this happens asynchronously, hence the wait.
        client.onPageFinished(webView, successUrl);
        waitFor(oauth::isFinishing);

        // Receiving the result marks the first launch as done and starts the dashboard.
        shadowOf(login).receiveResult(oauthIntent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        assertFalse(new UserCredentials(login).isFirstLaunch());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A later API call returns the connected accounts, which shows that the stored cookie goes
        // with the request.
        JSONObject me = new ApiHttp(RuntimeEnvironment.getApplication()).checkConnectedAccounts();
        assertEquals("[\"google\"]", me.getJSONArray("accounts").toString());
    }

    @Test
    public void webSignInTurnedMidwayStillReturnsTheCookie() throws Exception {
        // Built directly with only the request-code extra, without the login screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OAuthActivity.class)
                .putExtra("ua.renlalix.deepmemorequestCode", 0);
        ActivityController<OAuthActivity> controller = Robolectric.buildActivity(OAuthActivity.class, intent).setup();
        // Recreated before any page finishes; JavaScript must still be on in the rebuilt WebView.
        controller.recreate();
        OAuthActivity oauth = controller.get();
        WebView webView = (WebView) oauth.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        String successUrl = open("https://notes-service.example/action/google/oauth").getHeaderField("Location");
        CookieManager.getInstance().setCookie(successUrl, open(successUrl).getHeaderField("Set-Cookie"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, successUrl);
        waitFor(oauth::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        // The returned cookie extra must have the name=value form.
        assertTrue(shadowOf(oauth).getResultIntent().getStringExtra("ua.renlalix.deepmemocookie").contains("="));
    }

    /**
     * Automatic redirects are turned off so the first response's Location header can be read; the
     * request is sent only when a header or the response code is first read.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        return c;
    }
}
