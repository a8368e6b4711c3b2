package app.backup;

import android.app.ProgressDialog;

import app.ai.DownloadCallback;
import app.ai.NovelBackupClient;

import java.io.File;

public final class LinkFetchCallback implements NovelBackupClient.BackupUrlListener {
    public final Constants owner;

    public final ProgressDialog progressDialog;

    public final boolean autoOpen;

    public LinkFetchCallback(Constants constants, ProgressDialog progressDialog, boolean autoOpen) {
        this.owner = constants;
        this.progressDialog = progressDialog;
        this.autoOpen = autoOpen;
    }

    public final void showError(Exception exc) {
        Constants.showResult(this.owner, this.progressDialog, null, "获取链接失败: " + exc.getMessage());
    }

    /**
     * Downloads the backup into the cache dir under a timestamped name such as
     * restore_<millis>.tmp, so repeated restores are unlikely to reuse one file.
     */
    public final void onLinkReady(String url, String name) {
        File file = new File(this.owner.P().getCacheDir(), "restore_" + System.currentTimeMillis() + ".tmp");
        // Posted to the UI thread, where the progress dialog must be updated.
        this.owner.O().runOnUiThread(new ProgressMessageUpdater(this.progressDialog, 0));
        NovelBackupClient novelBackupClient = this.owner.backupClient;
        DownloadFailureCallback downloadCallback = new DownloadFailureCallback(this, name, file);
        n5.u_2.a_2 requestBuilder = new n5.u_2.a_2();
        requestBuilder.e(url);

        n5.u_2 request = requestBuilder.b();

        n5.s_2 httpClient = novelBackupClient.http;

        // DownloadCallback receives both the failure listener and the target file, so it can
        // report errors and write to that file.
        new r5.e_2(httpClient, request, false).e(new DownloadCallback(downloadCallback, file));
    }
}
