/*
 * Click handler for a novel row's select button that switches the main activity to that novel. It
 * reaches the fragment through the adapter's listener, and while the activity's client state
 * reports an active task it shows a short toast instead of switching.
 */
package novellist;

import android.view.View;
import android.widget.Toast;

import app.backup.BackupFragment;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;

import app.backup.BackupCallback;

import app.ui2.ClientState;

/**
 * 切换小说点击监听器
 */
public final class SwitchNovelClickListener implements View.OnClickListener {
    public final NovelAdapter.NovelHolder holder;
    public final Novel novel;
    
    public SwitchNovelClickListener(NovelAdapter.NovelHolder holder, Novel novel, int position) {
        this.holder = holder;
        this.novel = novel;
    }
    
    @Override
    public final void onClick(View v) {
        NovelAdapter.NovelActionListener listener = holder.adapter.listener;
        if (listener != null) {
            Novel selected = novel;
            BackupFragment fragment = ((BackupCallback) listener).fragment;
            // Acts only when the fragment's activity is a MainActivity; when it is not, including
            // a detached fragment whose activity is null, the click does nothing.
            if (fragment.getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) fragment.getActivity();
                ClientState state = activity.outlineStore;
                // A null state counts as idle, so the switch goes ahead, with its second argument
                // set to true.
                if (state != null && state.active) {
                    Toast.makeText(fragment.getContext(),
                            "\u8bf7\u5148\u505c\u6b62\u5f53\u524d\u4efb\u52a1\u518d\u5207\u6362\u5c0f\u8bf4",
                            Toast.LENGTH_SHORT).show();
                } else {
                    activity.switchNovel(selected, true);
                }
            }
        }
    }
}
