package app.ai;

import java.io.IOException;

import app.backup.LinkFetchCallback;

import n5.x_2;

import org.json.JSONObject;

/**
 * 获取下载链接回调
 */
public final class DownloadUrlCallback implements n5.e_2 {

    public final NovelBackupClient.BackupUrlListener listener;

    /**
     * The listener is stored under the empty BackupUrlListener type and cast back to
     * LinkFetchCallback at each use.
     */
    public DownloadUrlCallback(LinkFetchCallback callback) {
        listener = callback;
    }

    /**
     * The body is parsed whether or not s() is true.
     */
    @Override
    public final void b(r5.e_2 call, x_2 response) {

        try {
            String s = response.g.u();
            JSONObject json = new JSONObject(s);
            if (json.getBoolean("success")) {
                JSONObject data = json.getJSONObject("data");
                String downloadUrl = data.getString("downloadUrl");
                // md5 is null when the field is absent. fileSize is read with a default of 0 but
                // is not passed on.
                String md5 = data.optString("md5", null);
                long fileSize = data.optLong("fileSize", 0);
                if (listener != null) {
                    ((LinkFetchCallback) listener).onLinkReady(downloadUrl, md5);
                }
            } else {
                String error = json.optString("error", "获取下载链接失败");
                if (listener != null) {
                    ((LinkFetchCallback) listener).showError(new Exception(error));
                }
            }
        } catch (Exception e) {
            String s = e.getMessage();
            if (listener != null) {
                ((LinkFetchCallback) listener).showError(e);
            }
        }
    }

    @Override
    public final void c(r5.e_2 call, IOException e) {

        String s = e.getMessage();
        if (listener != null) {
            ((LinkFetchCallback) listener).showError(e);
        }
    }
}
