/*
 * Runnable that reports an update check result. When an update is to be shown, it hands the
 * latestVersion object to the owner's showUpdateDialog; otherwise it may show an up-to-date toast.
 */
package app.ui2;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

public final class UpdateResultRunnable implements Runnable {
    public final UpdateManager owner;
    public final boolean showUpdate;
    public final JSONObject latestInfo;
    public final Context context;
    public final boolean showLatestToast;

    public UpdateResultRunnable(UpdateManager owner, boolean showUpdate, JSONObject latestInfo, Context context, boolean showLatestToast) {
        this.owner = owner;
        this.showUpdate = showUpdate;
        this.latestInfo = latestInfo;
        this.context = context;
        this.showLatestToast = showLatestToast;
    }

    @Override
    public void run() {
        if (showUpdate) {
            // If latestVersion is absent or is not a JSON object, nothing is shown, and the
            // up-to-date toast is skipped too because the two branches exclude each other.
            JSONObject latestVersion = latestInfo.optJSONObject("latestVersion");
            if (latestVersion != null) {
                owner.showUpdateDialog(context, latestVersion);
            }
        } else if (showLatestToast) {
            Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
