/*
 * Receives the backup-list reply from NovelBackupClient and passes it to the UI thread as a
 * BackupListDisplayer. Kind 0 shows the list and kind 5 reports the error. Both paths dismiss the
 * given progress dialog.
 */
package app.backup;

import android.app.ProgressDialog;

import app.ai.NovelBackupClient;

import java.util.ArrayList;

public final class BackupListCallback implements NovelBackupClient.BackupListListener {
   public final BackupFragment fragment;
   public final ProgressDialog dialog;

   public BackupListCallback(BackupFragment fragment, ProgressDialog dialog) {
      this.fragment = fragment;
      this.dialog = dialog;
   }

   public final void onBackups(ArrayList backups) {
      this.fragment.requireActivity().runOnUiThread(new BackupListDisplayer(this, this.dialog, backups, 0));
   }

   public final void onError(Exception error) {
      this.fragment.requireActivity().runOnUiThread(new BackupListDisplayer(this, this.dialog, error, 5));
   }
}
