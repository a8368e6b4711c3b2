/*
 * Click handler whose mode picks the action: modes 0 and 1 run an optional DialogAction callback
 * and then dismiss the dialog with animation, while any other mode dismisses it directly and
 * finishes the SplashActivity.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;

import com.welvalia.generator.SplashActivity;

public final class DialogButtonListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final Dialog dialog;

    public DialogButtonListener(Object target, Dialog dialog, int mode){
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch(mode){
            case 0:
                DialogUtils.DialogAction callback = (DialogUtils.DialogAction) target;
                Dialog d = dialog;
                // The callback runs while the dialog is still open; a null target skips it, but
                // the dialog still closes.
                if (callback != null) callback.onConfirm();
                DialogUtils.dismissWithAnimation(d);
                break;
            case 1:
                DialogUtils.DialogAction secondCallback = (DialogUtils.DialogAction) target;
                Dialog secondDialog = dialog;
                if (secondCallback != null) secondCallback.onConfirm();
                DialogUtils.dismissWithAnimation(secondDialog);
                break;
            default:
                // The cast throws ClassCastException unless target is a SplashActivity.
                SplashActivity activity = (SplashActivity) target;
                // Dismissing before finish closes the dialog while its activity is still alive.
                dialog.dismiss();
                activity.finish();
                break;
        }
    }
}
