/*
 * Mirrors page loading in WebViewActivity's progress bar and title bar: the bar shows the current
 * percentage while loading and hides at 100, and the page title is shown only when the activity
 * was opened without its own title.
 */
package app.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welvalia.generator.WebViewActivity;

public final class WebProgressChromeClient extends WebChromeClient {
    public final WebViewActivity activity;

    public WebProgressChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (activity.progressBar != null) {
            if (newProgress == 100) {
                activity.progressBar.setVisibility(View.GONE);
                // 微信客服页加载完成后自动关闭
                String url = activity.getIntent().getStringExtra("extra_url");
                // When loading completes and the extra_url extra contains the customer-service
                // chat address checked here, the activity finishes at once.
                if (url.contains("https://work.weixin.qq.com/kfid")) {
                    activity.finish();
                }
            } else {
                if (activity.progressBar.getVisibility() != View.VISIBLE) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                }
                activity.progressBar.setProgress(newProgress);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        String customTitle = activity.getIntent().getStringExtra("extra_title");
        // A null or empty extra_title lets the page's title replace the title text.
        if ((customTitle == null || customTitle.isEmpty()) && title != null && activity.titleText != null) {
            activity.titleText.setText(title);
        }
    }
}
