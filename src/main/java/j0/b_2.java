package j0;

import app.backup.BackupFragment;
import app.ui2.DialogUtils;

/**
 * Input callback chosen by a. With 3, b is the BackupFragment that gets the typed backup password.
 */
public final class b_2 implements DialogUtils.InputCallback {

    public final int a;
    public final Object b;

    public b_2(int taskId, Object target) {
        this.a = taskId;
        this.b = target;
    }

    @Override
    public final void onInput(String text) {
        switch (a) {
            default:
                ((BackupFragment) b).applyInput(text.trim());
        }
    }
}
