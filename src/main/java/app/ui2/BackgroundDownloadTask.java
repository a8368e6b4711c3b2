package app.ui2;

import android.content.Context;
import android.widget.Toast;

/**
 * Confirm action that starts the APK download and tells the user that it runs in the background.
 */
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
        UpdateManager manager = this.updateManager;
        Context context = this.applicationContext;
        manager.downloadApk(context, this.downloadUrl, null);
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, "开始后台下载...", Toast.LENGTH_SHORT).show();
    }
}
