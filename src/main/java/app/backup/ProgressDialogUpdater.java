/*
 * Turns BackupIo progress callbacks into dialog updates by posting a ProgressUpdater with the
 * value and flag 1 to the fragment's UI thread.
 */
package app.backup;

import android.app.ProgressDialog;

/**
 * 进度更新器，用于更新进度对话框
 */
public final class ProgressDialogUpdater implements BackupIo.ProgressListener {
    public final BackupFragment fragment;
    public final ProgressDialog progressDialog;

    public ProgressDialogUpdater(BackupFragment fragment, ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
    }

    @Override
    public void updateProgress(int progress) {
        // requireActivity throws IllegalStateException if progress arrives after the fragment has
        // detached.
        fragment.requireActivity().runOnUiThread(new ProgressUpdater(progressDialog, progress, 1));
    }
}
