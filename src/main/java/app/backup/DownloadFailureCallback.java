package app.backup;

import app.ai.NovelBackupClient;

import java.io.File;

/**
 * Reports a download failure using the owning link callback's fragment and progress dialog, and
 * passes along the temp target file. name is the expected MD5.
 */
public final class DownloadFailureCallback implements NovelBackupClient.DownloadListener2 {
    public final LinkFetchCallback owner;

    public final String name;

    public final File target;

    public DownloadFailureCallback(LinkFetchCallback linkCallback, String name, File file) {
        this.owner = linkCallback;
        this.name = name;
        this.target = file;
    }

    public final void showError(Exception exc) {
        BackupFragment.failRestore(this.owner.owner, this.owner.progressDialog, this.target, "下载失败: " + exc.getMessage());
    }
}
