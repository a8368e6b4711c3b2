package app.backup;

import app.ai.NovelBackupClient;

import java.io.File;

/**
 * Reports a download failure using the owning link callback's fragment and progress dialog, and
 * passes along the temp target file and the expected MD5.
 */
public final class DownloadFailureCallback implements NovelBackupClient.DownloadListener2 {
    public final LinkFetchCallback linkCallback;

    public final String md5;

    public final File file;

    public DownloadFailureCallback(LinkFetchCallback linkCallback, String md5, File file) {
        this.linkCallback = linkCallback;
        this.md5 = md5;
        this.file = file;
    }

    public final void showError(Exception exc) {
        BackupFragment.failRestore(this.linkCallback.fragment, this.linkCallback.progressDialog, this.file, "下载失败: " + exc.getMessage());
    }
}
