package ua.renlalix.deepmemo.network.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterListener;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import ua.renlalix.deepmemo.model.UserCredentials;

/**
 * Twitter access for the app: OAuth authorization through twitter4j and status updates with the
 * access token kept in UserCredentials.
 */
public class TwitterFacade {

    private static final String CONSUMER_KEY = "deepmemo-consumer-key";
    private static final String CONSUMER_SECRET = "deepmemo-consumer-secret";

    /**
     * Twitter redirects here after the user's answer. The page is never loaded: the dialog's
     * WebView stops at it and reads oauth_verifier (or "denied") from it.
     */
    private static final String CALLBACK_URL = "deepmemo://twitter-callback";

    private Context mContext;
    private UserCredentials mCredentials;

    public TwitterFacade(Context context) {
        mContext = context;
        mCredentials = new UserCredentials(context.getApplicationContext());
    }

    public boolean isAuthorized() {
        return mCredentials.isValidTwitterSession();
    }

    /**
     * Shows Twitter's authorization page in a dialog, then stores the access token and the
     * account's screen name. The login page needs a window, so a context that is not an Activity
     * fails at once.
     */
    public void authorize(final AuthListener listener) {
        if (!(mContext instanceof Activity)) {
            listener.onAuthFail("Twitter authorization needs an Activity");
            return;
        }
        final Activity activity = (Activity) mContext;
        final Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAuthDialog(activity, twitter, requestToken, listener);
                        }
                    });
                } catch (TwitterException e) {
                    e.printStackTrace();
                    fail(activity, listener, e.getMessage());
                }
            }
        }).start();
    }

    private void showAuthDialog(final Activity activity, final Twitter twitter,
            final RequestToken requestToken, final AuthListener listener) {
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // Dismissing (unlike cancelling) does not report a failure.
                dialog.dismiss();
                final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    listener.onAuthFail("Twitter authorization denied");
                    return true;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                            mCredentials.saveTwitterAuth(accessToken);
                            mCredentials.setTwitterAccount(accessToken.getScreenName());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthSucceed();
                                }
                            });
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            fail(activity, listener, e.getMessage());
                        }
                    }
                }).start();
                return true;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onAuthFail("Twitter authorization cancelled");
            }
        });
        dialog.setContentView(webView);
        webView.loadUrl(requestToken.getAuthorizationURL());
        dialog.show();
    }

    private void fail(Activity activity, final AuthListener listener, final String error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onAuthFail(error);
            }
        });
    }

    /**
     * Posts the text as a status in the background. The listener, when given, hears the result
     * (updatedStatus or onException). Without a stored session nothing is sent.
     */
    public void publishMessage(String text, TwitterListener listener) {
        AsyncTwitter twitter = new AsyncTwitterFactory().getInstance();
        twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        if (mCredentials.restoreTwitterAuth(twitter)) {
            if (listener != null) {
                twitter.addListener(listener);
            }
            twitter.updateStatus(text);
        }
    }
}
