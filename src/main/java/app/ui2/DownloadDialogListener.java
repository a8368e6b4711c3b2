/*
 * Handles a failed update download: it closes the owner's progress dialog, clears the views
 * ProgressUpdateTask writes to, shows the error, and reopens the update dialog with the same info
 * so the user can retry.
 */
package app.ui2;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

public final class DownloadDialogListener implements UpdateManager.DownloadListener2 {
    public final UpdateManager owner;
    public final Context context;
    public final JSONObject info;

    public DownloadDialogListener(UpdateManager owner, Context context, JSONObject info) {
        this.owner = owner;
        this.context = context;
        this.info = info;
    }

    public void onFailure(String message) {
        if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
            // Errors from dismiss() are swallowed so that the cleanup below still runs.
            try {
                owner.progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        owner.progressDialog = null;
        owner.progressBar = null;
        owner.progressText = null;
        Toast.makeText(context, "\u4e0b\u8f7d\u5931\u8d25: " + message, Toast.LENGTH_LONG).show();
        owner.showUpdateDialog(context, info);
    }
}
