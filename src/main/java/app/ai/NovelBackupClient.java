/*
 * Client for the server's novel backup API at the ApiClient base URL plus /api/v1/novel/backup. It
 * uses its own OkHttpClient with long timeouts. Each authenticated method reads the auth token
 * from UserPrefs and sends it as a Bearer header. Without a token the caller gets an error at once
 * and nothing is sent. requestUploadToken delivers an upload URL and object key through
 * UploadTokenCallback. uploadFile PUTs a zip file to an upload URL, and markBackupComplete posts
 * the finished backup's details. The marker interfaces at the end are the listener field types
 * used by the download, link and delete callbacks.
 */
package app.ai;

import android.content.Context;

import app.ui2.UserPrefs;

import com.welvalia.generator.model.CloudBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import com.welvalia.generator.api.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONObject;

// 服务器端云端备份API客户端
public final class NovelBackupClient {

    public final Context context;
    /**
     * Kept apart from ApiClient's client so it can have a 60-second connect timeout and 300-second
     * read and write timeouts suited to large archives. It is built once per NovelBackupClient.
     */
    public final OkHttpClient client;

    /**
     * onProgress is called from the upload body's writeTo on OkHttp's writer thread. onComplete or
     * onError follows from the PUT reply.
     */
    public interface UploadProgressListener {
        void onProgress(int progress);
        void onComplete();
        void onError(Exception e);
    }

    /**
     * Called by UploadTokenCallback on OkHttp's callback thread, not on the UI thread.
     */
    public interface UploadTokenListener {
        void onToken(String uploadUrl, String objectKey);
        void onError(Exception e);
    }

    /**
     * Called on OkHttp's callback thread, so UI updates must be posted by the listener.
     */
    public interface BackupListListener {
        void onBackups(ArrayList<CloudBackup> b);
        void onError(Exception e);
    }

    public NovelBackupClient(Context context) {
        this.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(300, TimeUnit.SECONDS);

        builder.writeTimeout(300, TimeUnit.SECONDS);
        this.client = builder.build();
    }

    /**
     * Strips one trailing slash, so a base URL ending in / and one without both give a single
     * slash before api. The base URL is read on every call, so a change in ApiClient takes effect
     * on the next request.
     */
    public String getBackupApiUrl() {
        ApiClient apiClient = ApiClient.getInstance(context);
        String baseUrl = apiClient.getBaseUrl();
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return baseUrl + "/api/v1/novel/backup";
    }

    public void listBackups(BackupListListener listener) {
        UserPrefs prefs = UserPrefs.getInstance(context);
        String token = prefs.getAuthToken();
        // The listener must be non-null here, because this early error path calls it without the
        // null check the response handlers use.
        if (token == null || token.isEmpty()) {
            listener.onError(new Exception("未登录，请先登录"));
            return;
        }

        Request request = new Request.Builder()
                .url(getBackupApiUrl() + "/list")
                .addHeader("Authorization", "Bearer " + token)
                .method("GET", null)
                .build();

        // The body is parsed whatever the HTTP status, so an error reply with a JSON body still
        // reports its error field.
        client.newCall(request).enqueue(new Callback() {
	            @Override
	            public void onResponse(Call call, Response response) throws IOException {
	
	                try {
	                    String s = response.body().string();
	                    JSONObject json = new JSONObject(s);
	                    if (json.getBoolean("success")) {
	                        JSONArray data = json.getJSONArray("data");
	                        ArrayList<CloudBackup> list = new ArrayList<>();
	                        for (int i = 0; i < data.length(); i++) {
	                            // If any element fails to convert, the whole call ends in onError
	                            // and no partial list is delivered.
	                            list.add(CloudBackup.fromJson(data.getJSONObject(i)));
	                        }
		                        if (listener != null) listener.onBackups(list);
		                    } else {
		                        // A body with no error field yields the fixed default message.
		                        String error = json.optString("error", "获取备份列表失败");
		                        if (listener != null) listener.onError(new Exception(error));
		                    }
		                } catch (Exception e) {
		                    if (listener != null) listener.onError(e);
		                }
	            }

	            @Override
	            public void onFailure(Call call, IOException e) {

	                if (listener != null) listener.onError(e);
	            }
        });
    }

    public void requestUploadToken(UploadTokenListener listener) {
        UserPrefs prefs = UserPrefs.getInstance(context);
        String token = prefs.getAuthToken();
        // The listener must be non-null here, as on the catch path below.
        if (token == null || token.isEmpty()) {
            listener.onError(new Exception("未登录，请先登录"));
            return;
        }

        try {
            JSONObject body = new JSONObject();
            // markBackupComplete sends the same fixed name, so the token request and the
            // completion record name the same full backup.
            body.put("novelName", "Full_Backup");
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            // The charset in the media type makes the JSON text go out encoded as UTF-8.
            RequestBody requestBody = RequestBody.create(body.toString(), mediaType);

	            Request request = new Request.Builder()
	                    .url(getBackupApiUrl() + "/upload-token")
	                    .addHeader("Authorization", "Bearer " + token)
	                    .method("POST", requestBody)
	                    .build();
	
	            client.newCall(request).enqueue(new UploadTokenCallback(listener));
	        } catch (Exception e) {
	            listener.onError(e);
	        }
    }

    /**
     * Every local failure goes to callback.onFailure with a null call, so callers must accept a null call
     * there. deviceHash goes into the header as read, with no null or empty check.
     */
    public void markBackupComplete(String backupUrl, long backupSize, String backupMd5, int fileCount, Callback callback) {
        UserPrefs prefs = UserPrefs.getInstance(context);
        String token = prefs.getAuthToken();
        String deviceHash = prefs.getDeviceHash();
        // The callback must be non-null, because every local failure is reported to it directly.
        if (token == null || token.isEmpty()) {
            callback.onFailure(null, new IOException("未登录，请先登录"));
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("novelName", "Full_Backup");
            body.put("backupUrl", backupUrl);
            body.put("backupSize", backupSize);
            body.put("backupMd5", backupMd5);
            body.put("fileCount", fileCount);
            MediaType mediaType = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(body.toString(), mediaType);

            Request request = new Request.Builder()
                    .url(getBackupApiUrl() + "/mark-complete")
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("X-Device-Hash", deviceHash)
                    .method("POST", requestBody)
                    .build();

            // The caller's Callback receives the raw Response and is responsible for reading and
            // closing it.
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            // Any exception while building the body or request becomes an IOException that carries
            // only the original message, not the original exception.
            callback.onFailure(null, new IOException(e.getMessage()));
        }
    }

    /**
     * The upload URL is used as given, and no Authorization header is sent with the PUT.
     */
    public void uploadFile(String uploadUrl, File file, UploadProgressListener listener) {
        try {
	            RequestBody body = new RequestBody() {
	                @Override
	                public MediaType contentType() {
	                    return MediaType.get("application/zip");
	                }
	
	                @Override
	                public long contentLength() {
	                    // Read from the file on every call. It serves as the Content-Length and as
	                    // the divisor for the progress percentage.
	                    return file.length();
	                }
	
	                @Override
	                public void writeTo(BufferedSink sink) throws IOException {
	                    // For a 20000-byte file read in 8192-byte chunks, the percentages are
	                    // 8192*100/20000 = 40, then 16384*100/20000 = 81, then 100.
	                    long length = contentLength();
	                    byte[] buffer = new byte[8192];
	                    long blockLength = 0L;
	                    try (FileInputStream fis = new FileInputStream(file)) {
	                        int read;
	                        while ((read = fis.read(buffer)) != -1) {
	                            blockLength += read;
	                            sink.write(buffer, 0, read);
	                            // One progress call is made per chunk, on the thread that writes
	                            // the request.
	                            if (listener != null) {
	                                int percent = (int) (blockLength * 100 / length);
	                                listener.onProgress(percent);
	                            }
	                        }
	                    }
	                }
	            };

            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .method("PUT", body)
                    .build();

            // Success is decided by isSuccessful() alone. The body of the PUT reply is not read.
            client.newCall(request).enqueue(new Callback() {
	
	                @Override
	                public void onResponse(Call call, Response response) throws IOException {
	
	                    // Closing releases the connection. isSuccessful and code only read the
	                    // stored status code, which stays available after close.
	                    response.close();
	                    if (response.isSuccessful()) {
	                        if (listener != null) listener.onComplete();
	                    } else {
	                        // For example, a 403 reply produces the message 上传失败: HTTP 403.
	                        String error = new StringBuilder("上传失败: HTTP ").append(response.code()).toString();
	                        if (listener != null) listener.onError(new IOException(error));
	                    }
	                }
	
	                @Override
	                public void onFailure(Call call, IOException e) {
	
	                    if (listener != null) listener.onError(e);
	                }
	            });
	        } catch (Exception e) {
            // Reached when building the request throws, for example on a malformed upload URL. The
            // listener must be non-null here.
            listener.onError(e);
        }
    }

    // ========== 下载 ==========

    public interface BackupUrlListener {}

    /**
     * These empty interfaces serve only as declared field types. DownloadUrlCallback,
     * DownloadCallback and DeleteCallback store their listeners under them and cast to the
     * concrete callback classes when they use them.
     */
    public interface DownloadListener2 {}

    public interface DeleteListener {}
}
