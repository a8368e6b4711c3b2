/*
 * A Runnable that dismisses a progress dialog and then passes the stored file and overwrite flag
 * to processBackupFile, on the object reached through three owner links. Both values are fixed at
 * construction, so the task can be posted and run later.
 */
package app.backup;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.File;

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
        boolean overwrite = this.overwrite;
        progressDialog.dismiss();
        owner.owner.owner.processBackupFile(target, overwrite);
    }
}
