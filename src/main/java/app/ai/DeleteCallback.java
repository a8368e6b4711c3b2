/*
 * Turns the reply to a backup delete request into calls on a DownloadErrorCallback. A JSON body
 * whose success flag is true leads to a TaskRunnable that is posted on that callback's fragment's
 * activity to run on the UI thread. A false flag, an unreadable body and a transport failure all
 * go to onError.
 */
package app.ai;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.IOException;

import app.backup.DownloadErrorCallback;
import app.tasks2.TaskRunnable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

// 删除备份回调
public final class DeleteCallback implements Callback {

    /**
     * Typed as the marker interface but assigned a DownloadErrorCallback and cast back to it at
     * each use. When it is null, every outcome is dropped.
     */
    public final NovelBackupClient.DeleteListener listener;

    public DeleteCallback(DownloadErrorCallback callback) {
        listener = callback;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        // The body is parsed whether or not isSuccessful() is true.
        try {
            String s = response.body().string();
            JSONObject json = new JSONObject(s);
            if (json.getBoolean("success")) {
                if (listener != null) {
                    DownloadErrorCallback callback = (DownloadErrorCallback) listener;
                    // requireActivity throws if the fragment is not attached, and that exception
                    // falls into the catch below and becomes an onError.
                    Activity activity = callback.fragment.requireActivity();
                    ProgressDialog dialog = callback.dialog;
                    // OkHttp calls onResponse on its own thread, so the UI work is handed to
                    // runOnUiThread. The value 14 and the callback's dialog are passed unchanged.
                    activity.runOnUiThread(new TaskRunnable(callback, 14, dialog));
                }
            } else {
                // A body with no error field yields the fixed default message.
                String error = json.optString("error", "删除失败");
                if (listener != null) {
                    ((DownloadErrorCallback) listener).onError(new Exception(error));
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                ((DownloadErrorCallback) listener).onError(e);
            }
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        if (listener != null) {
            ((DownloadErrorCallback) listener).onError(e);
        }
    }
}
