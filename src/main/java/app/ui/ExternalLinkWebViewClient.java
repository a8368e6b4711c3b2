/*
 * Keeps asset, resource, http and https navigation inside the WebView and hands every other URL to
 * the system as an ACTION_VIEW intent, never letting the WebView load it itself.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvalia.generator.WebViewActivity;

public final class ExternalLinkWebViewClient extends WebViewClient {
    public final WebViewActivity activity;

    public ExternalLinkWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Internal navigation — allow
        if (url.startsWith("file:///android_asset/")
                || url.startsWith("file:///android_res/")
                || url.startsWith("http://")
                || url.startsWith("https://")) {
            return false;
        }

        // Other URL schemes — route to Android intent system
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url));
            // Any exception from parsing or starting the intent, for example when no installed app
            // handles the scheme, is caught and ignored, and the method still returns true.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.getMessage();
        }
        // Always block the WebView from navigating to unknown schemes
        return true;
    }
}
