/*
 * Starts MainActivity once with extras taken from JVM system properties and prints what it loaded
 * and which status views are visible.
 */
package com.zallelor.xxzlm;

import android.content.Intent;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The host's part: starts MainActivity with the Intent extras given as -Durl=... -Dgotoqq=true. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // A missing url property gives a null extra; gotoqq is true only when the property equals
        // "true", ignoring case.
        Intent intent = new Intent()
                .putExtra("url", System.getProperty("url"))
                .putExtra("gotoqq", Boolean.getBoolean("gotoqq"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // Read through the system WebView behind the X5 view; null means loadUrl was never called.
        String loaded = Shadows.shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
        System.out.println("WebView loaded: " + (loaded == null ? "nothing" : loaded));
        System.out.println("spin_kit shows: " + (activity.findViewById(R.id.spin_kit).getVisibility() == View.VISIBLE));
        System.out.println("net_error shows: " + (activity.findViewById(R.id.net_error).getVisibility() == View.VISIBLE));
    }
}
