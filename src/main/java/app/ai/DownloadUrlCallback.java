/*
 * Parses the reply to a download-link request. On a true success flag it passes the download URL
 * and an optional md5 to a LinkFetchCallback's onLinkReady; otherwise it passes an Exception to
 * showError. A body that is not JSON, or a missing data or downloadUrl field, reaches showError
 * through the catch.
 */
package app.ai;

import java.io.IOException;

import app.backup.LinkFetchCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 获取下载链接回调
 */
public final class DownloadUrlCallback implements Callback {

    /**
     * Assigned a LinkFetchCallback and cast back to it at each use. When it is null, every outcome
     * is dropped.
     */
    public final NovelBackupClient.BackupUrlListener listener;

    public DownloadUrlCallback(LinkFetchCallback callback) {
        listener = callback;
    }

    /**
     * The body is parsed whether or not isSuccessful() is true.
     */
    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        try {
            String s = response.body().string();
            JSONObject json = new JSONObject(s);
            if (json.getBoolean("success")) {
                JSONObject data = json.getJSONObject("data");
                // getString throws when the field is absent, so a success reply without
                // downloadUrl is reported as an error instead of a link.
                String downloadUrl = data.getString("downloadUrl");
                // md5 is null when the field is absent or JSON null. fileSize is read with a default of 0 but
                // is not passed on.
                String md5 = data.isNull("md5") ? null : data.optString("md5");
                long fileSize = data.optLong("fileSize", 0);
                if (listener != null) {
                    ((LinkFetchCallback) listener).onLinkReady(downloadUrl, md5);
                }
            } else {
                // A body with no error field yields the fixed default message.
                String error = json.optString("error", "获取下载链接失败");
                if (listener != null) {
                    ((LinkFetchCallback) listener).showError(new Exception(error));
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                ((LinkFetchCallback) listener).showError(e);
            }
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        if (listener != null) {
            ((LinkFetchCallback) listener).showError(e);
        }
    }
}
