/*
 * Click handler for a novel row's delete button that asks for confirmation before anything is
 * removed. It goes from the holder to the adapter's listener and on to its fragment, then opens a
 * confirm dialog that names the novel. The dialog's callback gets the fragment, action code 0 and
 * the novel. Nothing happens while the adapter has no listener.
 */
package novellist;

import android.view.View;

import app.backup.BackupFragment;

import com.welvalia.generator.model.Novel;

import app.backup.BackupCallback;
import app.backup.DialogActionCallback;

import app.ui2.DialogUtils;

import androidx.activity.Helpers;

/**
 * 删除点击监听器
 */
public final class DeleteClickListener implements View.OnClickListener {
    public final NovelAdapter.NovelHolder holder;
    public final Novel novel;
    
    public DeleteClickListener(NovelAdapter.NovelHolder holder, Novel novel, int position) {
        this.holder = holder;
        this.novel = novel;
    }
    
    @Override
    public final void onClick(View v) {
        NovelAdapter.NovelActionListener listener = holder.adapter.listener;
        if (listener != null) {
            Novel target = novel;
            // The cast requires the adapter's listener to be a BackupCallback; its fragment
            // supplies the context for the dialog.
            BackupFragment fragment = ((BackupCallback) listener).fragment;
            DialogUtils.showConfirm(fragment.getContext(), "\u26a0\ufe0f \u786e\u8ba4\u5220\u9664",
                    Helpers.builder("\u786e\u5b9a\u8981\u5220\u9664\u300a").append(target.getNovelName())
                    .append("\u300b\u53ca\u5176\u6240\u6709\u5185\u5bb9\u5417\uff1f\n\n\u26a0\ufe0f \u6b64\u64cd\u4f5c\u4e0d\u53ef\u6062\u590d\uff01")
                    .toString(), "\u5220\u9664", "\u53d6\u6d88", new DialogActionCallback(fragment, 0, target));
        }
    }
}
