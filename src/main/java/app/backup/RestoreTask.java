/*
 * Restores one backup file in the background. If a password is given, it first decrypts the file
 * into a timestamped zip in the cache directory. In selective mode it reads the backup's novel
 * list and posts `RestoreSelectionTask` to let the user choose; otherwise it restores everything
 * into storage and posts completion. Stage messages reach the progress dialog through
 * `DialogMessageTask`, and any exception, including a failed decryption, goes to
 * `RestoreFailureTask` along with the `files` array so it can clean up.
 */
package app.backup;

import android.app.ProgressDialog;

import java.io.File;
import java.util.ArrayList;

import app.ui2.FileCrypto;

public final class RestoreTask implements Runnable {
    public final BackupFragment fragment;
    public final File file;
    public final String password;
    public final boolean restoreMode;
    public final ProgressDialog progressDialog;

    public RestoreTask(BackupFragment fragment, File file, String password, boolean restoreMode, ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.file = file;
        this.password = password;
        this.restoreMode = restoreMode;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        boolean restoreMode = this.restoreMode;
        int lock = BackupFragment.lock;
        // `files[0]` stays null without a password. It holds the one temporary file this task
        // creates and is passed on so later steps can delete it.
        File[] files = new File[1];
        File decryptedFile = file;
        try {
            if (password != null) {
                // Encrypted backups are first decrypted into a temporary zip in the cache directory
                decryptedFile = files[0] = new File(fragment.requireContext().getCacheDir(), new StringBuilder().append("restore_dec_").append(System.currentTimeMillis()).append(".zip").toString());
                FileCrypto.decryptFile(file, decryptedFile, password);
            }
            if (restoreMode) {
                fragment.requireActivity().runOnUiThread(new DialogMessageTask(progressDialog, 0));
                // Reads from the decrypted zip when a password was given, otherwise from the
                // original file.
                ArrayList novels = BackupIo.readBackups(decryptedFile);
                fragment.requireActivity().runOnUiThread(new RestoreSelectionTask(fragment, progressDialog, decryptedFile, novels, file, files));
            } else {
                fragment.requireActivity().runOnUiThread(new DialogMessageTask(progressDialog, 1));
                BackupIo.restore(decryptedFile, fragment.novelStorage.getBaseDir(), new BackupFragment.BackupResultCallback());
                // A full restore deletes the source file and the temporary file itself. The
                // selective path passes both on to `RestoreSelectionTask` instead.
                BackupFragment.deleteFiles(file, files[0]);
                fragment.requireActivity().runOnUiThread(new app.task.DispatchRunnable(fragment, 14, progressDialog));
            }
        } catch (Exception e) {
            // `restoreMode` and `files` are passed along so a password retry repeats the same kind
            // of restore and the right files get cleaned up.
            fragment.requireActivity().runOnUiThread(new RestoreFailureTask(fragment, progressDialog, e, file, restoreMode, files));
        }
    }
}
