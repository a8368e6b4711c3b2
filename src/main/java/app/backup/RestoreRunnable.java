/*
 * Checks a downloaded backup file and sends it down the right restore path. It first posts a
 * dialog message update. When an expected checksum is given, it compares it case-insensitively
 * with BackupIo.computeChecksum of the file, and a mismatch fails the restore. Encrypted files go
 * to DismissAndRunTask and plain ones to DismissAndRunAltTask, both posted to the UI thread with
 * the overwrite choice.
 */
package app.backup;

import android.app.ProgressDialog;

import androidx.activity.Helpers;

import app.ui2.FileCrypto;

import java.io.File;

public final class RestoreRunnable implements Runnable {
   public final DownloadFailureCallback controller;
   public final ProgressDialog dialog;
   public final String expectedChecksum;
   public final File file;
   public final boolean flag;

   public RestoreRunnable(DownloadFailureCallback controller, ProgressDialog dialog, String expectedChecksum, File file, boolean flag) {
      this.controller = controller;
      this.dialog = dialog;
      this.expectedChecksum = expectedChecksum;
      this.file = file;
      this.flag = flag;
   }

   public final void run() {
      boolean overwrite = this.flag;

      try {
         controller.owner.owner.requireActivity().runOnUiThread(new DialogMessageTask(dialog, 2));
         if (expectedChecksum != null && !expectedChecksum.equalsIgnoreCase(BackupIo.computeChecksum(file))) {
            throw new Exception("文件完整性校验失败");
         } else {
            if (FileCrypto.isEncryptedFile(file)) {
               controller.owner.owner.requireActivity().runOnUiThread(new DismissAndRunTask(controller, dialog, file, overwrite));
            } else {
               controller.owner.owner.requireActivity().runOnUiThread(new DismissAndRunAltTask(controller, dialog, file, overwrite));
            }

         }
      } catch (Exception e1) {
         // Any failure, including a checksum mismatch or an error thrown while reading, goes to
         // BackupFragment.failRestore with its message.
         BackupFragment.failRestore(controller.owner.owner, dialog, file, Helpers.builder("恢复失败: ").append(e1.getMessage()).toString());
      }
   }
}
