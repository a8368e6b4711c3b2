/*
 * Handles clicks on the fragment's menu button. It builds a popup anchored at the clicked view
 * with three items (cloud backup, cloud restore, batch delete) and hands the choice to
 * `MenuItemSelectListener`.
 */
package app.backup;

import android.view.View;
import android.widget.PopupMenu;

public final class BackupMenuClickListener implements View.OnClickListener {
    public final BackupFragment fragment;

    public BackupMenuClickListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View menuBtn) {
        int lock = BackupFragment.lock;
        PopupMenu menu = new PopupMenu(fragment.requireContext(), menuBtn);
        // Item ids 1, 2 and 3 must match the cases in `MenuItemSelectListener.onMenuItemClick`.
        menu.getMenu().add(0, 1, 0, "云备份");
        menu.getMenu().add(0, 2, 0, "云恢复");
        menu.getMenu().add(0, 3, 0, "批量删除");
        menu.setOnMenuItemClickListener(new MenuItemSelectListener(fragment));
        menu.show();
    }
}
