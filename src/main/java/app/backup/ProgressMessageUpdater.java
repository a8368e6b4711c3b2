/*
 * Sets a progress dialog's message by kind: 0 says a backup is being downloaded, 1 that data is
 * being compressed, and any other kind that data is being uploaded.
 */
package app.backup;

import android.app.ProgressDialog;

public final class ProgressMessageUpdater implements Runnable {
   public final int kind;
   public final ProgressDialog dialog;

   public ProgressMessageUpdater(ProgressDialog dialog, int kind) {
      this.kind = kind;
      this.dialog = dialog;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            this.dialog.setMessage("正在下载备份...");
            break;
         case 1:
            this.dialog.setMessage("正在压缩数据...");
            break;
         default:
            this.dialog.setMessage("正在上传数据...");
      }
   }
}
