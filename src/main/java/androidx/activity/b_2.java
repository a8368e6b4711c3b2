package androidx.activity;

import app.backup.BackupTypeChoice;
import app.backup.ConfigBottomSheet;

/**
 * Runs one of several unrelated actions chosen by a. b is cast to the type that action expects, so
 * each id must be paired with its matching target.
 */
public final class b_2 implements Runnable {

    public final int a;
    public final Object b;

    public b_2(int taskId, Object target) {
        this.a = taskId;
        this.b = target;
    }

    @Override
    public final void run() {
        switch (a) {
            case 13: {
                // The setting is being generated, so the config sheet closes if it is still shown.
                ConfigBottomSheet sheet = (ConfigBottomSheet) b;
                if (sheet.isAdded()) sheet.dismiss();
                return;
            }
            case 14:
                ((BackupTypeChoice) b).fragment.startBackup(null);
                return;
        }
    }
}
