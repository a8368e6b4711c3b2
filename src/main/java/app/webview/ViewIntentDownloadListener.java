/*
 * Passes every WebView download URL to an ACTION_VIEW intent in a new task. It ignores the user
 * agent, content disposition, MIME type and length. Any throwable, such as no activity handling
 * the URL, is swallowed.
 */
package app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

public final class ViewIntentDownloadListener implements DownloadListener {
    public final Context context;

    public ViewIntentDownloadListener(Activity activity) {
        this.context = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
