/*
 * Fills the activity with a WebView that loads the SAT web client's tutorial URL for the fixed
 * name in TUTORIAL_NAME.
 */
package com.syvavio.android.sva2.ui.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavio.sat.SatWebClient;

/**
 * The SAT server's tutorial page in a web view.
 */
public class TutorialActivity extends Activity {

    private static final String TUTORIAL_NAME = "camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient a followed link would open an external browser; with one, pages
        // stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(SatWebClient.getInstance().getTutorialURL(TUTORIAL_NAME));
        setContentView(webView);
    }
}
