/*
 * Receives the index picked in the backup-type choice dialog. Index 0 wraps a backup action and
 * hands it to the fragment's `runAfterLogin`. Any other index opens an input dialog that asks for
 * a password to encrypt the backup.
 */
package app.backup;

import app.ui2.DialogUtils;

public final class BackupTypeChoice implements DialogUtils.ChoiceCallback {
    public final BackupFragment fragment;

    public BackupTypeChoice(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChoice(int choiceIndex) {
        int choiceIndex2 = choiceIndex;
        if (choiceIndex2 == 0) {
            // The action is not run here. `runAfterLogin` receives it and decides whether and when
            // it runs.
            final androidx.activity.UiAction2 backupAction = new androidx.activity.UiAction2(14, this);
            int lock = BackupFragment.lock;
            fragment.runAfterLogin(backupAction);
        } else {
            int lock2 = BackupFragment.lock;
            // The prompt warns that the same password is needed again at restore time. The entered
            // value goes to `InputAction`, which is built with the fragment.
            DialogUtils.showInputDialog(fragment.requireContext(), "设置备份密码", "请输入用于加密备份的密码\n请务必牢记此密码，恢复时需要使用！", "密码", "", 129, new j0.InputAction(3, fragment));
        }
    }
}
