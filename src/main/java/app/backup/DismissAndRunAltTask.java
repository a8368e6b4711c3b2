/*
 * A Runnable that closes a progress dialog and then hands one backup file to
 * processBackupFileWith, with null as the middle argument and the stored overwrite flag. The
 * dialog is dismissed before processing starts.
 */
package app.backup;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.File;

public final class DismissAndRunAltTask implements Runnable {
    public final DownloadFailureCallback owner;
    public final ProgressDialog progressDialog;
    public final File target;
    public final boolean overwrite;

    public DismissAndRunAltTask(DownloadFailureCallback callback, ProgressDialog dialog, File file, boolean overwrite) {
        this.owner = callback;
        this.progressDialog = dialog;
        this.target = file;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        boolean overwrite = this.overwrite;
        progressDialog.dismiss();
        owner.owner.owner.processBackupFileWith(target, null, overwrite);
    }
}
