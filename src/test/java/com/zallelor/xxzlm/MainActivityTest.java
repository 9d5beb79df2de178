/*
 * Drives MainActivity under Robolectric through Intent extras and checks its web behaviour by
 * reaching the system WebView behind the X5 view and calling the WebViewClient and WebChromeClient
 * registered there directly. Each test builds an activity through controller or start, then
 * asserts on shadow state: last loaded URL, history and goBack counts, started intents and the
 * visibility of the spinner and error views. RecordingWebView replaces the WebView shadow in one
 * test to capture every loadUrl call in order. Callbacks are fired in the order a real WebView
 * would fire them, and the view-state assertions depend on that order.
 */
package com.zallelor.xxzlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start URL for most tests; several tests check that it is still the last loaded URL after
     * other actions.
     */
    private static final String PAGE = "https://example.org/a";

    /** Records every URL the system WebView is asked to load, where ShadowWebView keeps the last alone. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds every URL passed to loadUrl, in call order, so a test can compare the full
         * sequence and not only the last entry.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is recorded before delegating, so the parent shadow still tracks the last
            // loaded URL for other assertions.
            loaded.add(url);
            super.loadUrl(url, headers);
        }
    }

    /**
     * Builds the activity without running any lifecycle step, so a caller can stop after create,
     * as the margin test does.
     */
    private static ActivityController<MainActivity> controller(String url, boolean gotoqq) {
        Intent intent = new Intent().putExtra("url", url).putExtra("gotoqq", gotoqq);
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    private static MainActivity start(String url) {
        // setup runs create, start, resume and visible, so the activity has already loaded its
        // start URL when this returns.
        return controller(url, false).setup().get();
    }

    /** The system WebView that the X5 WebView falls back to. */
    private static WebView web(MainActivity activity) {
        // The X5 view's getView result is cast to the system WebView; these tests rely on the
        // fallback view being returned.
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
    }

    private static WebViewClient client(MainActivity activity) {
        // Returns the client MainActivity set on the underlying view, so tests can fire its
        // callbacks by hand.
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Only getUrl carries data; the other fields are fixed because the intercept logic is expected
     * to look at the URL alone.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void opensOnlyWebPages() {
        // A null url extra and a non-web scheme both leave loadUrl uncalled, so the last loaded
        // URL stays null.
        assertEquals(PAGE, shadowOf(web(start(PAGE))).getLastLoadedUrl());
        assertNull(shadowOf(web(start(null))).getLastLoadedUrl());
        assertNull(shadowOf(web(start("ftp://example.org/a"))).getLastLoadedUrl());
    }

    @Test
    public void spinnerWhileLoadingAndTapToRetryOnError() {
        MainActivity activity = start(PAGE);
        WebView web = web(activity);
        WebViewClient client = client(activity);
        String page = "https://example.org/b";

        // An error followed by the finish callback for the same page leaves the error view shown
        // and the spinner hidden.
        client.onReceivedError(web, -2, "failed", page);
        client.onPageFinished(web, page);
        assertFalse(shows(activity, R.id.spin_kit));
        assertTrue(shows(activity, R.id.net_error));
        activity.findViewById(R.id.net_error).performClick();
        // Tapping the error view reloads the failed page, not the start URL.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // A new page start switches back to the spinner and hides the error view; a clean finish
        // then hides both.
        client.onPageStarted(web, page, null);
        assertTrue(shows(activity, R.id.spin_kit));
        assertFalse(shows(activity, R.id.net_error));
        client.onPageFinished(web, page);
        assertFalse(shows(activity, R.id.spin_kit));
        assertFalse(shows(activity, R.id.net_error));

        // A page that finished cleanly still turns to the error view when its title equals this
        // specific string.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "网页无法打开");
        assertFalse(shows(activity, R.id.spin_kit));
        assertTrue(shows(activity, R.id.net_error));
    }

    @Test
    public void webLinksStayOtherSchemesGoToTheSystem() {
        MainActivity activity = start(PAGE);
        WebView web = web(activity);

        // A web link is consumed and loaded in place, with no intent started.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, "https://example.org/b"));
        assertEquals("https://example.org/b", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A tel link is handed to the system as ACTION_VIEW, and the WebView keeps the start URL.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, "tel:10086"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:10086"), view.getData());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newWindowLinksGoToTheSystem() {
        MainActivity activity = start(PAGE);
        WebView web = web(activity);
        // The transport travels in a message aimed at the main looper; onCreateWindow must set a
        // WebView on it and send it.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        // Running the main looper delivers the message, and only after that does the transport
        // hold the new window.
        shadowOf(Looper.getMainLooper()).idle();
        WebView window = transport.getWebView();
        assertNotNull(window);
        // Any link opened in the new window, web links included, goes to the system as
        // ACTION_VIEW.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.org/new"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/new"), view.getData());

        // With unresolvable intents now failing to start, the test still expects true and no
        // exception for a scheme nothing handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "nohandler:x"));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void finishedPagesGetTheirHidingScripts() {
        MainActivity activity = start(PAGE);
        WebView web = web(activity);
        List<String> loaded = ((RecordingWebView) Shadow.extract(web)).loaded;
        // The six scripts expected on every finished page, in this order.
        String[] common = {activity.hideDownloadAppJs(), activity.hideLoginHelpJs(), activity.hideLoginLogoJs(),
                activity.hideRegisterButtonJs(), activity.hideDetailDownloadBarJs(), activity.hidePointsMethodsJs()};

        // Cleared because loading the start URL already recorded an entry.
        loaded.clear();
        client(activity).onPageFinished(web, PAGE);
        assertEquals(java.util.Arrays.asList(common), loaded);

        // Each URL adds exactly one script after the common six; for example, the list size must
        // be 6 + 1 = 7, with the page's own script at index 6.
        String[][] own = {
                {"http://passport.zhulong.com/m/regOne?redirecturl=x", activity.setRegisterTitleJs()},
                {"http://passport.zhulong.com/mobile/mobilelogin", activity.hidePhoneLoginEllipsisJs()},
                {"http://m.s.zhulong.com/Index/index.jhtml?topic=1", activity.hideDetailLogoJs()}};
        for (String[] page : own) {
            loaded.clear();
            client(activity).onPageFinished(web, page[0]);
            assertEquals(common.length + 1, loaded.size());
            assertEquals(page[1], loaded.get(common.length));
        }
    }

    @Test
    public void logoImagesGetAnEmptyResponse() {
        MainActivity activity = start(PAGE);
        WebViewClient client = client(activity);
        // Requests for these three file names get a non-null, empty response instead of the real
        // image.
        for (String logo : new String[]{"/logo.png", "/login_logo.png", "/sj_logo.gif"}) {
            assertNotNull(logo, client.shouldInterceptRequest(web(activity), request("https://example.org/img" + logo)));
        }
        // Any other image returns null, so the WebView loads it normally.
        assertNull(client.shouldInterceptRequest(web(activity), request("https://example.org/img/photo.png")));
    }

    @Test
    public void backGoesBackThroughHistoryThenFinishes() {
        MainActivity activity = start(PAGE);
        WebView web = web(activity);
        // Two history entries make going back possible; back is consumed, goBack runs once and the
        // activity stays open.
        shadowOf(web).pushEntryToHistory("https://example.org/0");
        shadowOf(web).pushEntryToHistory(PAGE);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A fresh activity has no history, so back finishes it.
        MainActivity fresh = start(PAGE);
        assertTrue(fresh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void backOnAHomePageFinishes() {
        MainActivity activity = start("http://m.zhulong.com/");
        WebView web = web(activity);
        // Reporting this URL as the current page makes back finish even with history present, and
        // goBack is never called.
        client(activity).onPageStarted(web, "http://m.zhulong.com/", null);
        shadowOf(web).pushEntryToHistory("https://example.org/0");
        shadowOf(web).pushEntryToHistory("http://m.zhulong.com/");
        // A key other than back leaves the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void gotoqqClearsTheWebViewMargins() {
        for (boolean gotoqq : new boolean[]{true, false}) {
            // Only create runs here, so the margins can be set before start and resume apply the
            // gotoqq extra: true zeroes both margins, false keeps 50 and 60.
            ActivityController<MainActivity> controller = controller(PAGE, gotoqq).create();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    controller.get().findViewById(R.id.webview).getLayoutParams();
            params.topMargin = 50;
            params.bottomMargin = 60;
            controller.start().resume();
            assertEquals(gotoqq ? 0 : 50, params.topMargin);
            assertEquals(gotoqq ? 0 : 60, params.bottomMargin);
        }
    }

    @Test
    public void viewsSayingQqBrowserAreHidden() {
        MainActivity activity = start(PAGE);
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        activity.addContentView(label, new RelativeLayout.LayoutParams(100, 50));
        View decor = activity.getWindow().getDecorView();
        // Bounds one pixel larger than before make the layout pass report a change, so layout
        // listeners run and hide the label.
        decor.layout(0, 0, decor.getWidth() + 1, decor.getHeight() + 1);
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dip2pxRoundsAtTheScreenDensity() {
        // At hdpi the density is 1.5, so 1 dp gives 1.5 pixels; the expected 2 means halves round
        // up rather than truncate.
        assertEquals(2, start(PAGE).dip2px(1));
    }
}
