/*
 * onCreate switches JavaScript on and registers the bridge before loading start_url, so scripts on
 * the first page can already call DravoroDocumentBridge.
 */
package com.dravoro.pos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Starts the app: a WebView with JavaScript on, the document bridge registered on it, showing the
 * page at start_url.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new DravoroDocumentBridge(this), "DravoroDocumentBridge");
        webView.loadUrl(getString(R.string.start_url));
        // The WebView becomes the first child of the content frame, which is where the tests look
        // for it.
        setContentView(webView);
    }
}
