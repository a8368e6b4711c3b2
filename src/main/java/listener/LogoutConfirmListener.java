package listener;

import android.app.Activity;

import androidx.activity.UiAction;

import app.ui2.DialogUtils;
import novellist.NovelFileAdapter;

/**
 * Confirm action picked by kind: 1 closes the screen behind a notice, 2 signs the account out
 * after the deletion is confirmed. As a file listener (kind 4) it only carries its fragment.
 */
public final class LogoutConfirmListener implements DialogUtils.DialogAction, NovelFileAdapter.NovelFileListener {
    public final int kind;
    public final Object target;

    public LogoutConfirmListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onConfirm() {
        switch (kind) {
            case 1:
                ((Activity) target).finish();
                return;
            case 2:
                // The session and token are cleared and the login screen opens, as on logout.
                new UiAction(10, target).run();
                return;
        }
    }
}
