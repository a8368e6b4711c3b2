/*
 * In-app browser that takes a title and URL through the "extra_title" and "extra_url" extras,
 * which launch sets. onCreate configures the WebView and installs clients that receive this
 * activity. The back key first walks the page's own history, and onDestroy empties and destroys
 * the WebView.
 */
package com.welvalia.generator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.task.BaseActivity;
import app.ui.ActionClickListener2;
import app.ui.ExternalLinkWebViewClient;
import app.ui.WebProgressChromeClient;

/**
 * 通用 WebView 页面
 * - 可通过 Intent 传入标题和 URL
 * - 提供返回按钮，返回时优先在网页内后退
 */
public class WebViewActivity extends BaseActivity {
    public static final int WEBVIEW_CONSTANT = 0;

    public WebView webView;
    public ProgressBar progressBar;
    public ImageView backButton;
    public TextView titleText;

    /**
     * Both values may be null; a null URL closes the screen with a toast.
     */
    public static void launch(BaseActivity context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    @Override
    public final void onBackPressed() {
        // Back steps through in-page history first, and the activity closes only when none is
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        backButton = findViewById(R.id.ivBack);
        titleText = findViewById(R.id.tvTitle);
        backButton.setOnClickListener(new ActionClickListener2(3, this));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport plus overview mode fits desktop-width pages to the screen; zoom works by
        // pinch, with the on-screen buttons hidden.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new ExternalLinkWebViewClient(this));
        webView.setWebChromeClient(new WebProgressChromeClient(this));
        String title = getIntent().getStringExtra("extra_title");
        String url = getIntent().getStringExtra("extra_url");
        // A missing title leaves the layout's default text.
        if (title != null) titleText.setText(title);
        if (url != null) {
            webView.loadUrl(url);
        } else {
            Toast.makeText(this, "无效的URL链接", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        if (webView != null) {
            // Loads an empty page and clears history before destroy(), all before
            // super.onDestroy().
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
        }
        super.onDestroy();
    }
}
