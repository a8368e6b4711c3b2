/*
 * Dispatches the popup menu items by id. Id 1 starts a cloud backup after a login check and a
 * confirmation. Id 2 reloads the backup list through the fragment. Id 3 gathers the novels
 * selected in the adapter and asks the user to confirm deleting them. The three known ids return
 * true so the menu treats them as handled; any other id returns false.
 */
package app.backup;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.welvalia.generator.model.Novel;

import java.util.ArrayList;
import java.util.HashSet;

import novellist.NovelAdapter;
import app.ui2.DialogUtils;
import app.ui2.UserPrefs;

public final class MenuItemSelectListener implements PopupMenu.OnMenuItemClickListener {
    public final BackupFragment fragment;

    public MenuItemSelectListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                int lock = BackupFragment.lock;
                // Without a login, only a toast is shown. Otherwise the confirm dialog continues
                // to `CloudBackupConfirm`.
                if (!UserPrefs.getInstance(fragment.requireContext()).isLoggedIn()) {
                    Toast.makeText(fragment.requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.showConfirm(fragment.requireContext(), "云备份", "这将备份所有小说数据到云端，是否继续？\n注意：云端将保留最新的备份版本。", "开始备份", "取消", new CloudBackupConfirm(fragment));
                }
                return true;
            case 2:
                // Item 2 hands all its work to the static `reloadBackups`.
                BackupFragment.reloadBackups(this.fragment);
                return true;
            case 3:
                NovelAdapter adapter = fragment.novelAdapter;
                // Collect the novels whose positions are currently selected in the adapter
                ArrayList _selectedNovels = new ArrayList<>();
                // The positions index into `filteredNovels`, and any index at or past its size is
                // skipped. For example, with 3 filtered novels and positions {1, 5}, only the
                // novel at index 1 is collected.
                for (Integer position : (HashSet<Integer>) adapter.selectedPositions) {
                    int index = position;
                    if (index < adapter.filteredNovels.size()) {
                        _selectedNovels.add(adapter.filteredNovels.get(index));
                    }
                }
                // An empty result, from no selection or only out-of-range positions, shows a hint
                // instead of the dialog.
                if (_selectedNovels.isEmpty()) {
                    Toast.makeText(fragment.getContext(), "请先选择要删除的小说", Toast.LENGTH_SHORT).show();
                } else {
                    // The count shown covers only valid positions. NovelActionListener kind 0 receives
                    // the same list.
                    DialogUtils.showConfirm(fragment.getContext(), "⚠️ 确认批量删除", new StringBuilder().append("确定要删除选中的 ").append(_selectedNovels.size()).append(" 部小说及其所有内容吗？\n\n⚠️ 此操作不可恢复！").toString(), "批量删除", "取消", new NovelActionListener(fragment, 0, _selectedNovels));
                }
                return true;
            default:
                return false;
        }
    }
}
