package app.ai;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.IOException;

import app.backup.DownloadErrorCallback;
import app.tasks2.TaskRunnable;

import n5.x_2;

import org.json.JSONObject;

// 删除备份回调
public final class DeleteCallback implements n5.e_2 {

    public final NovelBackupClient.DeleteListener listener;

    /**
     * Stored as the empty DeleteListener type and cast back to DownloadErrorCallback at each use.
     */
    public DeleteCallback(DownloadErrorCallback callback) {
        listener = callback;
    }

    @Override
    public final void b(r5.e_2 call, x_2 response) {

        // The body is parsed whether or not s() is true.
        try {
            String s = response.g.u();
            JSONObject json = new JSONObject(s);
            if (json.getBoolean("success")) {
                if (listener != null) {
                    DownloadErrorCallback callback = (DownloadErrorCallback) listener;
                    Activity activity = callback.fragment.O();
                    ProgressDialog dialog = callback.progressDialog;
                    // Success is handed to the UI thread through TaskRunnable with 14. Failures
                    // call onError directly on the thread running this callback.
                    activity.runOnUiThread(new TaskRunnable(callback, 14, dialog));
                }
            } else {
                String error = json.optString("error", "删除失败");
                if (listener != null) {
                    ((DownloadErrorCallback) listener).onError(new Exception(error));
                }
            }
        } catch (Exception e) {
            String s = e.getMessage();
            if (listener != null) {
                ((DownloadErrorCallback) listener).onError(e);
            }
        }
    }

    @Override
    public final void c(r5.e_2 call, IOException e) {

        String s = e.getMessage();
        if (listener != null) {
            ((DownloadErrorCallback) listener).onError(e);
        }
    }
}
