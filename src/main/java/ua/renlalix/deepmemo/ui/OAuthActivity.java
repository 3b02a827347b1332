/*
 * Runs a web login for one of three providers inside a WebView and returns the resulting session
 * cookies to the caller. onCreate picks the provider from the intent action or an int extra, which
 * sets a start URL and two URL fragments to watch for. SimpleWebViewClient checks each finished
 * page: the login-page fragment dismisses the progress dialog, and the success fragment starts
 * WebViewTask once. That task syncs cookies, waits a second off the main thread, then reads the
 * cookies for the success URL, puts them in the result and finishes.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.util.Consts;

public class OAuthActivity extends Activity {
    /**
     * Only written when the dialog is showing, so a missing key reads as false on restore.
     */
    private static final String PROGRESS_DIALOG_ISSHOWING = "ProgressDialogStatus";
    private static final String TAG = "OAuth";
    Activity mActivity;
    private WebView mWebView;
    /**
     * Matched with contains against every finished page URL, so they act as fragments rather than
     * exact URLs.
     */
    private String urlAuthLoaded, urlAuthSuccess;
    /**
     * Ensures the cookie task starts only once even if the success page finishes loading more than
     * once.
     */
    private boolean mIsPageLoaded;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Connection layout associate with this activity
        setContentView(R.layout.webview);

        // choose OAuth urls by provider
        String urlStartOAuth = null;
        // -1 falls through to the default case, which cancels the result and finishes.
        int requestCode = -1;
        String action = getIntent().getAction();
        // An action takes precedence over the extra: any action other than "oauth_facebook" leaves
        // -1 and cancels, even if the extra is present.
        if (action != null) {
            if ("oauth_facebook".equals(action)) {
                requestCode = 1;
            }
        } else {
            requestCode = getIntent().getIntExtra("ua.renlalix.deepmemorequestCode", -1);
        }
        // Case 0 uses the Google endpoints, 1 Facebook and 2 Twitter.
        switch (requestCode) {
            case 0:
                urlStartOAuth = "https://notes-service.example/action/google/oauth"; // Url to activate OAuth
                urlAuthLoaded = "spl=true&btmpl=authsub"; // Login page is loaded
                urlAuthSuccess = "https://notes-service.example/action/google/success"; // Url after
                // successful login
                break;
            case 1:
                urlStartOAuth = "https://notes-service.example/action/facebook/request"; // Url to activate OAuth
                urlAuthLoaded = "https://www.facebook.com/login.php?api_key="; // Login page is
                // loaded
                urlAuthSuccess = "https://notes-service.example/action/facebook/callback"; // Url after
                // successful login
                break;
            case 2:
                urlStartOAuth = "https://notes-service.example/action/twitter/request"; // Url to activate OAuth
                urlAuthLoaded = "https://twitter.com/oauth/authenticate"; // Login page is loaded
                urlAuthSuccess = "https://notes-service.example/action/twitter/callback"; // Url after
                // successful login
                break;
            default:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        mWebView = (WebView) findViewById(R.id.webview);
        // settings and client are not part of the saved state, so a restored view needs them too
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android)"
                + " AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

        mWebView.setWebViewClient(new SimpleWebViewClient());
        // A fresh start begins the login; after recreation restoreState brings back the page and
        // history instead of restarting the flow.
        if (savedInstanceState == null) {
            mWebView.loadUrl(urlStartOAuth);
        } else {
            mWebView.restoreState(savedInstanceState);
        }

        // progress dialog while the login page loads
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.notification_connection_pending));
        // Shown on first start, or after recreation only if it was showing when state was saved.
        if (savedInstanceState == null || savedInstanceState.getBoolean(PROGRESS_DIALOG_ISSHOWING)) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save the webview state on screen rotation
        mWebView.saveState(outState);
        if (mProgressDialog.isShowing()) {
            outState.putBoolean(PROGRESS_DIALOG_ISSHOWING, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction prevents a leaked dialog window.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    // process, and handle events
    private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, url);
            // The user can only type credentials once the dialog is gone, so it is dismissed as
            // soon as the login page has loaded.
            if (url.contains(urlAuthLoaded) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (mIsPageLoaded == false && url.contains(urlAuthSuccess)) {
                mIsPageLoaded = true;
                new WebViewTask(url).execute();
            }
        }
    }

    // collect the cookies after successful authorization and return them
    private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
        CookieManager cookieManager;

        ProgressDialog progressDialog;

        String url;

        public WebViewTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            // init cookie manager to synchronize cookie with main domain
            CookieSyncManager.createInstance(OAuthActivity.this).sync();
            // Taken here, on the UI thread, for reading the cookies in onPostExecute.
            cookieManager = CookieManager.getInstance();
            // init wait dialog
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(getString(R.string.notification_connection_pending));
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            // Wait for cookies to synchronize
            SystemClock.sleep(1000);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // get cookies for the success URL
            String cookies = cookieManager.getCookie(url);
            Log.d(TAG, Consts.URL_COOKIE_DOMAIN);
            Intent data = new Intent();
            data.putExtra("ua.renlalix.deepmemocookie", cookies);
            // The caller receives the cookie string under this extra in its onActivityResult with
            // RESULT_OK.
            setResult(RESULT_OK, data);

            progressDialog.dismiss();

            finish();
        }

        @Override
        protected void onCancelled() {
            // Only the dialog is closed here; no result is set and the activity stays open.
            progressDialog.dismiss();
            super.onCancelled();
        }
    }
}
