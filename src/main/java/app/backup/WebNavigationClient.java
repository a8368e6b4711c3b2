/*
 * Sends every URL a WebView tries to load to ProfileFragment.openDeepLink, whose boolean result
 * tells the WebView whether to skip loading it. Both the request-based callback and the older
 * string-based one take this same path.
 */
package app.backup;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebNavigationClient extends WebViewClient {
    public final ProfileFragment owner;

    public WebNavigationClient(ProfileFragment profileFragment) {
        this.owner = profileFragment;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        return ProfileFragment.openDeepLink(this.owner, webResourceRequest.getUrl().toString());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return ProfileFragment.openDeepLink(this.owner, url);
    }
}
