/*
 * Receives the OkHttp response for an app update download and streams its body into update.apk in
 * the app's external downloads directory, replacing any earlier file. Progress, success and
 * failure go to the main thread through ProgressUpdateTask, TaskRunnable and FailureNotifier, each
 * carrying the listener. The request-failure, error-status, success and handled-exception paths
 * clear UpdateManager.downloading before posting their result.
 */
package app.ui2;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.backup.FailureNotifier;
import app.ui.TaskRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class DownloadCallback implements Callback {
    public final Context context;
    public final UpdateManager.DownloadListener2 callback;
    public final UpdateManager owner;

    public DownloadCallback(UpdateManager manager, UpdateManager.DownloadListener2 listener, Context appContext) {
        this.owner = manager;
        this.callback = listener;
        this.context = appContext;
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException e) {
        // Request-level failure with no response. It uses the same FailureNotifier code 1 as the
        // stream errors below, so both reach the listener the same way.
        this.owner.downloading = false;
        e.getMessage();
        new Handler(Looper.getMainLooper()).post(new FailureNotifier(this, this.callback, e, this.context, 1));
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) {
        // Non-2xx status. TaskRunnable code 2 receives the response object, which is closed here
        // right after posting.
        if (!response.isSuccessful()) {
            this.owner.downloading = false;
            new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, this.callback, response, this.context, 2));
            response.close();
            return;
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            try {
                inputStream = response.body().byteStream();
                long contentLength = response.body().contentLength();
                // The fixed name means each download overwrites the previous update.apk. The
                // app-specific external directory needs no storage permission.
                File file = new File(this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
                if (file.exists()) {
                    file.delete();
                }
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long lastUpdateTime = 0;
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    downloaded += read;
                    // An unknown length (-1) or an empty body skips progress entirely, and only
                    // completion is reported.
                    if (contentLength > 0) {
                        // Multiplying before dividing keeps whole percentages in long arithmetic,
                        // e.g. 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                        int percent = (int) ((100 * downloaded) / contentLength);
                        long currentTimeMillis = System.currentTimeMillis();
                        // 限制进度回调频率，完成时总会回调
                        if (currentTimeMillis - lastUpdateTime > 200 || percent == 100) {
                            new Handler(Looper.getMainLooper()).post(new ProgressUpdateTask(this, percent, contentLength, this.callback));
                            // The timer starts at 0, so the first chunk always passes the 200 ms
                            // check.
                            lastUpdateTime = currentTimeMillis;
                        }
                    }
                }
                // Completion is posted before the streams are closed. Close errors after that are
                // only printed.
                fileOutputStream.flush();
                this.owner.downloading = false;
                // TaskRunnable code 3 receives the finished file.
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, this.callback, file, this.context, 3));
                try {
                    inputStream.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } catch (Exception e) {
                // A read, write or file error is reported like a failed request. The partly
                // written file stays on disk.
                this.owner.downloading = false;
                e.getMessage();
                new Handler(Looper.getMainLooper()).post(new FailureNotifier(this, this.callback, new IOException(e), this.context, 1));
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
            }
        } catch (Throwable th) {
            // Runs only for throwables that escape the inner handler. Streams and the response are
            // closed, then the throwable is rethrown.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                response.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            throw th;
        }
        // Reached after success or a handled exception, and closes the response once.
        response.close();
    }
}
