package app.backup;

import android.app.ProgressDialog;

import androidx.emoji2.text.g_2;

import app.ai.NovelBackupClient;

import java.util.ArrayList;

/**
 * Hands both the backup list and errors to the UI thread, and passes the progress dialog along on
 * both paths.
 */
public final class BackupListCallback implements NovelBackupClient.BackupListListener {
   public final BackupFragment fragment;
   public final ProgressDialog dialog;

   public BackupListCallback(BackupFragment fragment, ProgressDialog dialog) {
      this.fragment = fragment;
      this.dialog = dialog;
   }

   public final void onBackups(ArrayList backups) {
      this.fragment.O().runOnUiThread(new BackupListDisplayer(this, this.dialog, backups, 0));
   }

   public final void onError(Exception error) {
      this.fragment.O().runOnUiThread(new g_2(this, this.dialog, error, 5));
   }
}
