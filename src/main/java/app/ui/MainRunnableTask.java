/*
 * One Runnable type that carries either of two UI jobs, chosen by the constructor that built it
 * and recorded in mode. Mode 0 takes a generation callback, a genre and a character count, pushes
 * the callback's buffered text to the activity's output and status, and shows a progress line.
 * Mode 1 takes a BackupFragment, a deletion count and the deleted novels. It shows a toast,
 * removes each novel from the hosting MainActivity and clears the adapter's selection.
 */
package app.ui;

import android.widget.Toast;

import app.backup.BackupFragment;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import novellist.NovelAdapter;

public final class MainRunnableTask implements Runnable {
    /**
     * Set to 0 or 1 by the constructors; run treats every value other than 0 as the deletion job.
     */
    public final int mode;
    /**
     * target and payload are typed as Object, so the casts in run rely on mode matching the
     * constructor used; a mismatch would throw ClassCastException.
     */
    public final java.lang.Object target;
    public final java.lang.Object payload;
    public final int count;

    public MainRunnableTask(MainActivity.GenerationCallback target, NovelGenre payload, int count) {
        this.mode = 0;
        this.target = target;
        this.payload = payload;
        this.count = count;
    }

    public MainRunnableTask(BackupFragment target, int count, ArrayList payload) {
        this.mode = 1;
        this.target = target;
        this.count = count;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity.GenerationCallback callback = (MainActivity.GenerationCallback) target;
                NovelGenre genre = (NovelGenre) payload;
                int progress = count;
                // The whole buffer received so far is shown, not just the newest chunk.
                String message = callback.buffer.toString();
                callback.activity.showOutput(message);
                callback.activity.setStatusText(message);
                // Example: a genre whose display name is D and progress 1200 gives "正在生成D故事概述...
                // 1200字".
                String statusMessage = androidx.activity.Helpers.builder("正在生成").append(genre.getDisplayName()).append("故事概述... ").append(progress).append("字").toString();
                callback.activity.showProgress(statusMessage);
                break;
            }
            default: {
                List selectedNovels = (List) payload;
                BackupFragment fragment = (BackupFragment) target;
                int selectedCount = count;
                int limit = BackupFragment.DEFAULT_VALUE;
                // The toast shows count as passed in, not the size of the novel list.
                Toast.makeText(fragment.getContext(), "成功删除 " + selectedCount + " 部小说", Toast.LENGTH_SHORT).show();
                // If the fragment is no longer hosted by a MainActivity, no novels are removed,
                // but the selection below is still cleared.
                if (fragment.getActivity() instanceof MainActivity) {
                    Iterator iterator = selectedNovels.iterator();
                    while (iterator.hasNext()) {
                        Novel novel = (Novel) iterator.next();
                        ((MainActivity) fragment.getActivity()).removeNovel(novel);
                    }
                }
                NovelAdapter adapter = fragment.novelAdapter;
                // Clearing the selected positions before notifyDataSetChanged makes every row
                // redraw as unselected; updateSelectionState then refreshes the fragment's
                // selection UI.
                adapter.selectedPositions.clear();
                adapter.notifyDataSetChanged();
                fragment.updateSelectionState();
            }
        }
    }
}
