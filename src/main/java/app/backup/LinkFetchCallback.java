/*
 * Continues a restore once the backup download link is known. It creates a temp file in the cache
 * directory, named with the current millisecond time, and changes the progress dialog message on
 * the UI thread. It then downloads the URL with the backup client's OkHttp client through a
 * DownloadCallback that wraps a DownloadFailureCallback. If the link cannot be fetched, the
 * restore ends through BackupFragment.failRestore with no temp file.
 */
package app.backup;

import android.app.ProgressDialog;

import app.ai.DownloadCallback;
import app.ai.NovelBackupClient;

import java.io.File;

public final class LinkFetchCallback implements NovelBackupClient.BackupUrlListener {
    public final BackupFragment owner;

    public final ProgressDialog progressDialog;

    /** true for a selective restore. */
    public final boolean autoOpen;

    public LinkFetchCallback(BackupFragment fragment, ProgressDialog progressDialog, boolean autoOpen) {
        this.owner = fragment;
        this.progressDialog = progressDialog;
        this.autoOpen = autoOpen;
    }

    public final void showError(Exception exc) {
        BackupFragment.failRestore(this.owner, this.progressDialog, null, "获取链接失败: " + exc.getMessage());
    }

    public final void onLinkReady(String url, String name) {
        File file = new File(this.owner.requireContext().getCacheDir(), "restore_" + System.currentTimeMillis() + ".tmp");
        this.owner.requireActivity().runOnUiThread(new ProgressMessageUpdater(this.progressDialog, 0));
        NovelBackupClient novelBackupClient = this.owner.backupClient;
        DownloadFailureCallback downloadCallback = new DownloadFailureCallback(this, name, file);
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
        requestBuilder.url(url);

        okhttp3.Request request = requestBuilder.build();

        okhttp3.OkHttpClient httpClient = novelBackupClient.client;

        httpClient.newCall(request).enqueue(new DownloadCallback(downloadCallback, file));
    }
}
