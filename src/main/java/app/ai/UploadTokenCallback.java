package app.ai;

import java.io.IOException;

import n5.x_2;

import org.json.JSONObject;

/**
 * 获取上传凭证回调
 */
public final class UploadTokenCallback implements n5.e_2 {

    public final NovelBackupClient.UploadTokenListener listener;

    public UploadTokenCallback(NovelBackupClient.UploadTokenListener listener) {
        this.listener = listener;
    }

    /**
     * The body is read without checking s(), so an error reply with a JSON body still reports its
     * error field. A missing uploadUrl or objectKey, or a body that is not JSON, reaches onError
     * through the catch.
     */
    @Override
    public final void b(r5.e_2 call, x_2 response) {

        try {
            String s = response.g.u();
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
            String s = e.getMessage();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    @Override
    public final void c(r5.e_2 call, IOException e) {

        String s = e.getMessage();
        if (listener != null) {
            listener.onError(e);
        }
    }
}
