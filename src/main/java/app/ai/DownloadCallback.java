/*
 * Streams a successful download reply into the given file, overwriting anything already there.
 * Percentage progress is posted to the owner's ProgressDialog on the UI thread. After the file is
 * written, a RestoreRunnable is handed to TaskRunner. An HTTP error, a transport failure and any
 * exception while writing all go to showError.
 */
package app.ai;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.backup.DownloadFailureCallback;
import app.backup.LinkFetchCallback;
import app.backup.ProgressDivider;
import app.backup.RestoreRunnable;
import app.ui2.TaskRunner;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

// 下载备份文件回调
public final class DownloadCallback implements Callback {

    /**
     * Typed as the marker interface but cast to DownloadFailureCallback at each use. When it is
     * null, the file is still written, but progress, the restore and errors all go unreported.
     */
    public final NovelBackupClient.DownloadListener2 listener;
    public final File file;

    public DownloadCallback(DownloadFailureCallback callback, File file) {
        this.listener = callback;
        this.file = file;
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {

	        // When isSuccessful() is false, this reports an error and returns without opening or writing the
	        // file.
	        if (!response.isSuccessful()) {
	            if (listener != null) {
	                String error = "下载失败: HTTP " + response.code();
	                ((DownloadFailureCallback) listener).showError(new IOException(error));
	            }
	            response.close();
	            return;
	        }

	        BufferedSink bufferedSink = null;
	        try {
	            // contentLength() is -1 when the server sends no length. Together with the check
	            // in the loop, that turns off progress updates but does not stop the download.
	            long contentLength = response.body().contentLength();
	            BufferedSource source = response.body().source();
	            FileOutputStream stream = new FileOutputStream(file, false);
	            bufferedSink = Okio.buffer(Okio.sink(stream));
	            
	            // The body is copied in chunks of up to 8192 bytes, with one progress post per
	            // chunk.
	            byte[] buffer = new byte[8192];
	            int read;
	            long downloaded = 0;
	            
	            while ((read = source.read(buffer)) != -1) {
	                bufferedSink.write(buffer, 0, read);
	                downloaded += read;
	                
	                if (listener != null && contentLength > 0) {
	                    // Multiplying before dividing keeps integer precision. For example, 4096
	                    // of 16384 bytes gives 409600 / 16384 = 25. Several chunks can post the
	                    // same percentage.
	                    int progress = (int) (downloaded * 100 / contentLength);
	                    DownloadFailureCallback callback = (DownloadFailureCallback) listener;
	                    // requireActivity throws if the fragment is detached. The catch then
	                    // reports it, and the partly written file stays on disk.
	                    Activity activity = callback.owner.owner.requireActivity();
	                    ProgressDialog dialog = callback.owner.progressDialog;
	                    activity.runOnUiThread(new ProgressDivider(dialog, progress, 0));
	                }
	            }
	            
	            bufferedSink.flush();
	            // Flushed and closed before the restore is queued, so every byte is in the file by
	            // the time the restore runs.
	            bufferedSink.close();
	            
	            String absolutePath = file.getAbsolutePath();
	            if (listener != null) {
	                DownloadFailureCallback callback = (DownloadFailureCallback) listener;
	                TaskRunner runner = TaskRunner.getInstance();
	                LinkFetchCallback linkCallback = callback.owner;
	                // The restore is handed to TaskRunner with callback.target and callback.name, not
	                // this.file.
	                runner.execute(new RestoreRunnable(callback, linkCallback.progressDialog, callback.name, callback.target, linkCallback.autoOpen));
	            }
	        } catch (Exception e) {
            // Any failure after the file has been opened leaves the bytes written so far in place.
            if (listener != null) {
                ((DownloadFailureCallback) listener).showError(e);
            }
        } finally {
            if (bufferedSink != null) {
                try {
                    bufferedSink.close();
                } catch (IOException ignored) {
                }
            }
            // Releases the connection on every path past the status check, including when an
            // exception was caught.
            response.close();
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {

        if (listener != null) {
            ((DownloadFailureCallback) listener).showError(e);
        }
    }
}
