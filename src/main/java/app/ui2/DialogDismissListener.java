/*
 * Click handler that runs an optional DialogAction callback and then dismisses the dialog with
 * animation; every mode value takes this same path.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final int mode;
    public final DialogUtils.DialogAction callback;
    public final Dialog dialog;

    public DialogDismissListener(DialogUtils.DialogAction callback, Dialog dialog, int mode){
        this.mode = mode;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch(mode){
            case 0:
                Dialog d = dialog;
                // A null callback is skipped, but the dialog is dismissed regardless, so the
                // button always closes it.
                if (callback != null) callback.onConfirm();
                DialogUtils.dismissWithAnimation(d);
                break;
            default:
                Dialog otherDialog = dialog;
                if (callback != null) callback.onConfirm();
                DialogUtils.dismissWithAnimation(otherDialog);
                break;
        }
    }
}
