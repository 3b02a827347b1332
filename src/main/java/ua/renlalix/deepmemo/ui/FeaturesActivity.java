/*
 * Fills the screen with the webview layout and loads the page named by the features_url string
 * resource into its WebView.
 */
package ua.renlalix.deepmemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import ua.renlalix.deepmemo.R;

/**
 * Shows the app's features page from the web.
 */
public class FeaturesActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        WebView webView = (WebView) findViewById(R.id.webview);
        // The address comes from resources, so it is looked up per configuration rather than fixed
        // in code.
        webView.loadUrl(getString(R.string.features_url));
    }
}
