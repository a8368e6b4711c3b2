/*
 * Click handler for a novel row's rename button that opens an input dialog prefilled with the
 * novel's current name. It reaches the fragment through the adapter's listener and hands the
 * fragment, action code 1 and the novel to the dialog's callback. Nothing happens while the
 * adapter has no listener.
 */
package novellist;

import android.view.View;

import app.backup.BackupFragment;

import com.welvalia.generator.model.Novel;

import app.backup.BackupCallback;

import app.ui2.DialogUtils;

import androidx.activity.Helpers;

/**
 * 重命名点击监听器
 */
public final class RenameClickListener implements View.OnClickListener {
    public final NovelAdapter.NovelHolder holder;
    public final Novel novel;
    
    public RenameClickListener(NovelAdapter.NovelHolder holder, Novel novel, int position) {
        this.holder = holder;
        this.novel = novel;
    }
    
    @Override
    public final void onClick(View v) {
        NovelAdapter.NovelActionListener listener = holder.adapter.listener;
        if (listener != null) {
            Novel target = novel;
            // Requires the listener to be a BackupCallback, whose fragment supplies the context
            // for the dialog.
            BackupFragment fragment = ((BackupCallback) listener).fragment;
            DialogUtils.showInputDialog(fragment.getContext(), "\u270f\ufe0f \u91cd\u547d\u540d\u5c0f\u8bf4",
                    Helpers.builder("\u5f53\u524d\u5c0f\u8bf4\uff1a").append(target.getNovelName()).toString(),
                    "\u8bf7\u8f93\u5165\u65b0\u7684\u5c0f\u8bf4\u540d\u79f0", target.getNovelName(), 1,
                    new app.backup.NovelActionListener(fragment, 1, target));
        }
    }
}
