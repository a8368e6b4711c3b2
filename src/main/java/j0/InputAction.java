package j0;

import app.backup.BackupFragment;
import app.ui2.DialogUtils;

/**
 * Input callback chosen by kind. With 3, target is the BackupFragment that gets the typed backup
 * password.
 */
public final class InputAction implements DialogUtils.InputCallback {

    public final int kind;
    public final Object target;

    public InputAction(int taskId, Object target) {
        this.kind = taskId;
        this.target = target;
    }

    @Override
    public final void onInput(String text) {
        switch (kind) {
            default:
                ((BackupFragment) target).applyInput(text.trim());
        }
    }
}
