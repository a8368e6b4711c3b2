/*
 * Takes the cloud backup list from NovelBackupClient, finds the newest full backup, and copies its
 * time into two places: BackupFragment's static last-backup time and each given novel whose stored
 * time differs. When at least one novel changed, a UiAction is posted to the activity's UI thread.
 * Errors are dropped and change no state.
 */
package app.backup;

import androidx.activity.UiAction;

import app.ai.NovelBackupClient;

import com.welvalia.generator.model.CloudBackup;
import com.welvalia.generator.model.Novel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CloudBackupLoadCallback implements NovelBackupClient.BackupListListener {
    public final BackupFragment owner;
    public final List novels;

    public CloudBackupLoadCallback(BackupFragment owner, List novels) {
        this.owner = owner;
        this.novels = novels;
    }

    @Override
    public void onError(Exception e) {
        e.getMessage();
    }

    @Override
    public void onBackups(ArrayList backups) {
        CloudBackup latest;

        // A detached fragment ends the call before any state changes, so neither the static time
        // nor the novels are updated.
        if (owner.getActivity() == null) {
            return;
        }
        long backupTime = 0;
        CloudBackup latestBackup = null;
        Iterator<CloudBackup> iterator = ((ArrayList<CloudBackup>) backups).iterator();
        while (iterator.hasNext()) {
            CloudBackup backup = iterator.next();
            if ("Full_Backup".equals(backup.getNovelName()) && backup.getBackupTime() != null) {
                latest = backup;
                // The strict comparison keeps the first of equal times; for example, times 100,
                // 300, 300 leave the first 300 entry selected.
                if (latestBackup == null || latest.getBackupTime().getTime() > latestBackup.getBackupTime().getTime()) {
                    latestBackup = latest;
                    continue;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        if (latestBackup != null) {
            backupTime = latestBackup.getBackupTime().getTime();
        }
        // With no qualifying entry, backupTime stays 0, which skips both the static update and
        // every novel change below.
        if (backupTime > 0) {
            BackupFragment.lastCloudBackupTime = backupTime;
        }
        boolean needsUpdate = false;
        Iterator<Novel> iterator2 = ((List<Novel>) novels).iterator();
        while (iterator2.hasNext()) {
            Novel n = iterator2.next();
            // Example: with backupTime 500, a novel holding 400 becomes 500 and sets needsUpdate,
            // while a novel already at 500 is left alone.
            if (backupTime > 0 && n.getLastCloudBackupTime() != backupTime) {
                n.setLastCloudBackupTime(backupTime);
                needsUpdate = true;
            }
        }
        if (needsUpdate) {
            owner.requireActivity().runOnUiThread(new UiAction(16, this));
        }
    }
}
