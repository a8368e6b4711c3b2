/*
 * Sets a dialog's progress. Kind 0 halves the value, mapping 0–100 onto 0–50, so 60 becomes 30;
 * any other kind sets the value unchanged.
 */
package app.backup;

import android.app.ProgressDialog;

public final class ProgressDivider implements Runnable {
   public final int kind;
   public final ProgressDialog dialog;
   public final int progress;

   public ProgressDivider(ProgressDialog dialog, int progress, int kind) {
      this.kind = kind;
      this.dialog = dialog;
      this.progress = progress;
   }

   public final void run() {
      switch (this.kind) {
         case 0:
            this.dialog.setProgress(this.progress / 2);
            return;
         default:
            this.dialog.setProgress(this.progress);
      }
   }
}
