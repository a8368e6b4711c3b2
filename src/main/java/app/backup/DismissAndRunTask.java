package app.backup;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.File;

/**
 * Runnable that closes the progress dialog, then hands the file and overwrite flag to the backup
 * fragment.
 */
public final class DismissAndRunTask implements Runnable {
    public final DownloadFailureCallback owner;
    public final ProgressDialog progressDialog;
    public final File target;
    public final boolean overwrite;

    public DismissAndRunTask(DownloadFailureCallback callback, ProgressDialog dialog, File file, boolean overwrite) {
        this.owner = callback;
        this.progressDialog = dialog;
        this.target = file;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        DownloadFailureCallback callback = this.owner;
        Dialog dialog = this.progressDialog;
        File file = this.target;
        boolean overwrite = this.overwrite;
        // Dismissed first, so the dialog is gone before the file is processed.
        dialog.dismiss();
        callback.owner.owner.processBackupFile(file, overwrite);
    }
}
