/*
 * Runnable that reports a failure on the UI thread, with kind choosing how the untyped slots are
 * read. Kind 0 ends a failed backup: it dismisses the progress dialog, toasts the exception
 * message and removes up to two temporary files held in a File array. Any other kind ends a failed
 * download: it cancels notification id 2001, then passes the error to a listener if one is given,
 * else shows a long toast.
 */
package app.backup;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.activity.Helpers;

import app.ui2.DownloadCallback;
import app.ui2.DownloadDialogListener;
import app.ui2.UpdateManager;

import java.io.File;
import java.io.IOException;

public final class FailureNotifier implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Exception error;
   public final Object third;

   public FailureNotifier(Object first, Object second, Exception error, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.error = error;
      this.third = third;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            BackupFragment.BackupTask task = (BackupFragment.BackupTask)this.first;
            ProgressDialog progressDialog = (ProgressDialog)this.second;
            File[] files = (File[])this.third;
            progressDialog.dismiss();
            error.getMessage();
            Toast.makeText(task.owner.requireContext(), Helpers.builder("备份异常: ").append(error.getMessage()).toString(), Toast.LENGTH_SHORT).show();
            // files must have at least two entries, and either may be null; null entries are
            // skipped.
            if (files[0] != null) {
               File[] firstFiles = new File[]{files[0]};
               BackupFragment.removeTempFiles(firstFiles);
            }

            // When both slots hold the same File object, it is removed only once.
            if (files[1] != null && files[1] != files[0]) {
               File[] secondFiles = new File[]{files[1]};
               BackupFragment.removeTempFiles(secondFiles);
               return;
            }
            break;
         default:
            DownloadCallback downloadCallback = (DownloadCallback)this.first;
            UpdateManager.DownloadListener2 downloadListener2 = (UpdateManager.DownloadListener2)this.second;
            IOException iOException = (IOException)this.error;
            Context context = (Context)this.third;
            NotificationManager notificationManage = downloadCallback.owner.notificationManager;
            if (notificationManage != null) {
               notificationManage.cancel(2001);
            }

            // A listener takes over the report, so no toast is shown; the cast requires it to be a
            // DownloadDialogListener.
            if (downloadListener2 != null) {
               ((DownloadDialogListener)downloadListener2).onFailure(iOException.getMessage());
               return;
            }

            Toast.makeText(context, "下载失败: " + iOException.getMessage(), Toast.LENGTH_LONG).show();
      }
   }
}
