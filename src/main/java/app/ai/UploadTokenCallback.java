package app.ai;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 获取上传凭证回调
 */
public final class UploadTokenCallback implements Callback {

    public final NovelBackupClient.UploadTokenListener listener;

    public UploadTokenCallback(NovelBackupClient.UploadTokenListener listener) {
        this.listener = listener;
    }

    /**
     * The body is read without checking isSuccessful(), so an error reply with a JSON body still reports its
     * error field. A missing uploadUrl or objectKey, or a body that is not JSON, reaches onError
     * through the catch.
     */
    @Override
    public final void onResponse(Call call, Response response) throws IOException {

        try {
            String s = response.body().string();
            JSONObject json = new JSONObject(s);
            if (json.getBoolean("success")) {
                JSONObject data = json.getJSONObject("data");
                String uploadUrl = data.getString("uploadUrl");
                String objectKey = data.getString("objectKey");
                if (listener != null) {
                    listener.onToken(uploadUrl, objectKey);
                }
            } else {
                String error = json.optString("error", "获取上传凭证失败");
                if (listener != null) {
                    listener.onError(new Exception(error));
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        if (listener != null) {
            listener.onError(e);
        }
    }
}
