/*
 * Maps a 0–100 stage progress onto a dialog's bar. Kind 0 uses 0–33, so 60 gives 20. Other kinds
 * use 33–99, so 60 gives 33+40=73 and 100 gives 99.
 */
package app.backup;

import android.app.ProgressDialog;

public final class ProgressUpdater implements Runnable {
   public final int kind;
   public final ProgressDialog dialog;
   public final int progress;

   public ProgressUpdater(ProgressDialog dialog, int progress, int kind) {
      this.kind = kind;
      this.dialog = dialog;
      this.progress = progress;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            this.dialog.setProgress(this.progress / 3);
            return;
         default:
            this.dialog.setProgress(33 + this.progress * 2 / 3);
      }
   }
}
