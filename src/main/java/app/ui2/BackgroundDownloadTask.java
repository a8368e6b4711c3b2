/*
 * Dialog confirm action that starts an APK download through the stored UpdateManager with the
 * stored context and URL, then shows a short toast saying the background download has started.
 */
package app.ui2;

import android.content.Context;
import android.widget.Toast;

public final class BackgroundDownloadTask implements DialogUtils.DialogAction {
    public final UpdateManager updateManager;
    public final Context applicationContext;
    public final String downloadUrl;

    public BackgroundDownloadTask(UpdateManager showUpdateDialog, Context applicationContext, String downloadUrl) {
        this.updateManager = showUpdateDialog;
        this.applicationContext = applicationContext;
        this.downloadUrl = downloadUrl;
    }

    @Override // app.ui2.DialogUtils.DialogAction
    public final void onConfirm() {
        updateManager.downloadApk(applicationContext, this.downloadUrl, null);
        // The toast is shown only after downloadApk returns; if that call throws, no toast
        // appears.
        Toast.makeText(applicationContext, "开始后台下载...", Toast.LENGTH_SHORT).show();
    }
}
