package app.backup;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebProgressClient extends WebChromeClient {
    public final ProfileFragment owner;

    public WebProgressClient(ProfileFragment profileFragment) {
        this.owner = profileFragment;
    }

    @Override
    public final void onProgressChanged(WebView webView, int i) {
        super.onProgressChanged(webView, i);
        // The loading dialog is dismissed only at 100 and not on intermediate progress values.
        if (i == 100) {
            this.owner.dismissDialog();
        }
    }
}
