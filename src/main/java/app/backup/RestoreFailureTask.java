/*
 * Handles a failed restore on the UI thread. It dismisses the progress dialog and checks whether
 * the exception chain shows a decryption failure. If it does, it reports a wrong password and asks
 * the fragment to retry with the same file and mode. Otherwise it shows the error message. Cleanup
 * then differs: a password error deletes only the decrypted temporary file, and any other failure
 * also deletes the source file.
 */
package app.backup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.File;

import javax.crypto.BadPaddingException;

public final class RestoreFailureTask implements Runnable {
    public final BackupFragment fragment;
    public final ProgressDialog dialog;
    public final Exception error;
    public final File file;
    public final boolean restoreMode;
    public final File[] files;

    public RestoreFailureTask(BackupFragment fragment, ProgressDialog dialog, Exception error, File file, boolean restoreMode, File[] files) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.error = error;
        this.file = file;
        this.restoreMode = restoreMode;
        this.files = files;
    }

    @Override
    public final void run() {
        boolean restoreMode = this.restoreMode;
        File[] files = this.files;
        int lock = BackupFragment.lock;
        dialog.dismiss();
        // Walk the cause chain looking for a decryption failure, which means the password was wrong
        Throwable currentError = error;
        boolean isPasswordError = false;
        // Each pass checks one throwable and then moves to its cause. The loop ends at the first
        // match or when the chain runs out.
        while (true){
            if (currentError != null){
                if (currentError instanceof BadPaddingException){
                    isPasswordError = true;
                    break;
                }
                final String message = currentError.getMessage();
                // A throwable with no message can only match by type, through the check above.
                if (message == null) currentError = currentError.getCause();
                else {
                    final String lowMessage = message.toLowerCase();
                    // Matching works on the lowercased message, so "Pad block corrupted" still
                    // matches. The substrings catch decryption errors that arrive as other
                    // exception types or are wrapped by another layer.
                    if (lowMessage.contains("bad padding") || lowMessage.contains("pad block corrupted") || lowMessage.contains("evpkdf") || lowMessage.contains("bad_decrypt") || lowMessage.contains("error:1e000065") || lowMessage.contains("javax.crypto.badpaddingexception")){
                        isPasswordError = true;
                        break;
                    }
                    currentError = currentError.getCause();
                }
            }
            else break;
        }
        if (isPasswordError) {
            Toast.makeText(fragment.requireContext(), "密码错误，请重试", Toast.LENGTH_SHORT).show();
            // Retrying with the same file and `restoreMode` repeats the same kind of restore,
            // whole or selective.
            fragment.retryRestore(file, restoreMode);
        } else {
            // The top-level exception's message is shown, not its cause's. A null message becomes
            // the unknown-error text.
            final String errMsg = error.getMessage();
            Toast.makeText(fragment.requireContext(), new StringBuilder().append("恢复失败: ").append(errMsg == null ? "未知错误" : errMsg).toString(), Toast.LENGTH_SHORT).show();
        }
        // files[0] is null when no password was given. The downloaded file is kept for the
        // password retry.
        if (isPasswordError) BackupFragment.deleteFiles(files[0]);
        else BackupFragment.deleteFiles(file, files[0]);
    }
}
