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

import n5.x_2;

// 下载备份文件回调
public final class DownloadCallback implements n5.e_2 {

    public final NovelBackupClient.DownloadListener2 listener;
    public final File file;

    /**
     * The listener must be a DownloadFailureCallback, because each use casts it back from
     * DownloadListener2.
     */
    public DownloadCallback(DownloadFailureCallback callback, File file) {
        this.listener = callback;
        this.file = file;
    }

    @Override
    public final void b(r5.e_2 call, x_2 response) {

	        // When s() is false, this reports an error and returns without opening or writing the
	        // file.
	        if (!response.s()) {
	            if (listener != null) {
	                String error = "下载失败: HTTP " + response.d;
	                ((DownloadFailureCallback) listener).showError(new IOException(error));
	            }
	            return;
	        }

	        try {
	            // A contentLength of zero or less skips progress updates, so no division by zero
	            // happens.
	            long contentLength = response.g.j();
	            z5.g_2 source = response.g.t();
	            // false truncates any existing file at this path.
	            FileOutputStream stream = new FileOutputStream(file, false);
	            z5.q_2 fileSink = new z5.q_2(stream, new z5.a0_2());
	            z5.s_2 bufferedSink = new z5.s_2(fileSink);
	            
	            byte[] buffer = new byte[8192];
	            int read;
	            long downloaded = 0;
	            
	            while ((read = source.read(buffer)) != -1) {
	                bufferedSink.write(buffer, 0, read);
	                downloaded += read;
	                
	                if (listener != null && contentLength > 0) {
	                    // For example, 2500000 of 10000000 bytes gives 25. Each chunk posts one
	                    // runnable to the UI thread.
	                    int progress = (int) (downloaded * 100 / contentLength);
	                    DownloadFailureCallback callback = (DownloadFailureCallback) listener;
	                    Activity activity = callback.linkCallback.fragment.O();
	                    ProgressDialog dialog = callback.linkCallback.progressDialog;
	                    activity.runOnUiThread(new ProgressDivider(dialog, progress, 0));
	                }
	            }
	            
	            // Flushed and closed before the restore is queued, so RestoreRunnable gets the
	            // complete file.
	            bufferedSink.flush();
	            bufferedSink.close();
	            
	            String absolutePath = file.getAbsolutePath();
	            if (listener != null) {
	                DownloadFailureCallback callback = (DownloadFailureCallback) listener;
	                TaskRunner runner = TaskRunner.getInstance();
	                LinkFetchCallback linkCallback = callback.linkCallback;
	                // The restore is handed to TaskRunner with callback.file and callback.md5, not
	                // this.file.
	                runner.execute(new RestoreRunnable(callback, linkCallback.progressDialog, callback.md5, callback.file, linkCallback.overwrite));
	            }
	        } catch (Exception e) {
	            String s = e.getMessage();
            if (listener != null) {
                ((DownloadFailureCallback) listener).showError(e);
            }
        }
    }

    @Override
    public final void c(r5.e_2 call, IOException e) {

        String s = e.getMessage();
        if (listener != null) {
            ((DownloadFailureCallback) listener).showError(e);
        }
    }
}
