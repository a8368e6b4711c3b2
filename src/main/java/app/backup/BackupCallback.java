/*
 * Implements the adapter's novel action listener and holds only a reference to the backup
 * fragment.
 */
package app.backup;

import novellist.NovelAdapter;

public final class BackupCallback implements NovelAdapter.NovelActionListener {
    public final BackupFragment fragment;

    public BackupCallback(BackupFragment fragment) {
        this.fragment = fragment;
    }
}
