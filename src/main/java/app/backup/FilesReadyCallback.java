/*
 * Holds two temp files for a BackupFragment dialog action and deletes both through
 * BackupFragment.deleteFiles when that action runs.
 */
package app.backup;

import app.ui2.DialogUtils;

import java.io.File;

public final class FilesReadyCallback implements DialogUtils.DialogAction {
    public final BackupFragment owner;

    public final File firstFile;

    public final File secondFile;

    public FilesReadyCallback(BackupFragment fragment, File file, File file2) {
        this.owner = fragment;
        this.firstFile = file;
        this.secondFile = file2;
    }

    /**
     * Confirming (the cancel button of the selection dialog) deletes both temp files.
     */
    @Override
    public final void onConfirm() {
        BackupFragment.deleteFiles(new File[]{this.firstFile, this.secondFile});
    }
}
