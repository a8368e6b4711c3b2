/*
 * Runnable that closes the recharge screen. Mode 0 hands the dialog to
 * MemberRechargeCallback.dismissAndFinish; any other mode dismisses the dialog inline and finishes
 * the owner's activity.
 */
package app.ui;

import android.app.Dialog;

public final class DialogCloseTask implements Runnable {
    public final int mode;
    public final MemberRechargeCallback owner;
    public final Dialog dialog;

    public DialogCloseTask(MemberRechargeCallback owner, Dialog dialog, int i) {
        this.mode = i;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MemberRechargeCallback.dismissAndFinish(this.owner, this.dialog);
                return;
            default:
                // A null or already hidden dialog is skipped, but the activity is finished either
                // way.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                owner.activity.finish();
        }
    }
}
