/*
 * Opens WebViewActivity on the server's user agreement page and drives its clients through the
 * WebView shadow. It checks the loaded URL, the progress bar at 40 and 100, which URLs stay in the
 * view, that a tel: link goes to the system as an ACTION_VIEW intent, and that back first walks
 * the pushed history before finishing.
 */
package com.welvalia.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** J25: the page loads with its progress, back walks the history, other schemes go to the system. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * A minimal main-frame GET request with a user gesture and no headers, enough for
     * shouldOverrideUrlLoading to read the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pageLoadsWithProgressAndBackWalksHistory() throws Exception {
        // Only start is needed: the page is public and the URL comes from the base_url pref.
        String url = StandInEnv.start().getString("base_url", "") + "/pages/user_agreement.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra_title", "用户协议").putExtra("extra_url", url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // Calls the chrome client directly, as Robolectric's WebView reports no progress of its
        // own.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        // At 100 the bar is hidden instead of showing full.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // false means the WebView keeps loading an http URL itself.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request(url + "#2")));
        // true means the activity handled the URL by starting the system's view intent below.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("tel:10086")));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Two history entries let the first back press go back one page while the second finishes
        // the activity.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "#2");
        activity.onBackPressed();
        // The first back press moves to the previous entry and keeps the activity open.
        assertEquals(url, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
