/*
 * Moves a backup delete error onto the UI thread as BackupListDisplayer kind 4, which dismisses
 * the progress dialog and toasts the error message.
 */
package app.backup;

import android.app.ProgressDialog;

import app.ai.NovelBackupClient;

public final class DownloadErrorCallback implements NovelBackupClient.DeleteListener {
   public final BackupFragment fragment;
   public final ProgressDialog dialog;

   public DownloadErrorCallback(BackupFragment fragment, ProgressDialog dialog) {
      this.fragment = fragment;
      this.dialog = dialog;
   }

   public final void onError(Exception error) {
      this.fragment.requireActivity().runOnUiThread(new BackupListDisplayer(this, this.dialog, error, 4));
   }
}
