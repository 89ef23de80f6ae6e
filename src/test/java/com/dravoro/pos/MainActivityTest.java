/*
 * Checks that the launcher activity shows a WebView with JavaScript on, the start page loaded and
 * the bridge registered, and provides launch and webViewOf for DravoroDocumentBridgeTest.
 */
package com.dravoro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the Activity that the manifest names as the launcher, as the device would. */
    static MainActivity launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named by the launch intent must be a MainActivity subclass; asSubclass throws
        // ClassCastException otherwise.
        Class<? extends MainActivity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup() runs the activity through creation and resume, so the WebView exists when it
        // returns.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static WebView webViewOf(MainActivity activity) {
        // The WebView is the first child of the content frame because onCreate passes it to
        // setContentView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsWebViewWithBridge() throws Exception {
        MainActivity activity = launch();
        WebView webView = webViewOf(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.start_url), shadowOf(webView).getLastLoadedUrl());
        DravoroDocumentBridge bridge = (DravoroDocumentBridge) shadowOf(webView).getJavascriptInterface("DravoroDocumentBridge");
        assertTrue(bridge.isAvailable());
    }
}
