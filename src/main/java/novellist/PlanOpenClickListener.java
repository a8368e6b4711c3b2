/*
 * Click handler for a novel row's total-chapters text. It accepts the novel and the position but
 * keeps only the holder, and on click it reads the adapter's listener through the holder and
 * checks it for null.
 */
package novellist;

import android.view.View;

import com.welvalia.generator.model.Novel;

/**
 * 方案打开点击监听器
 */
public final class PlanOpenClickListener implements View.OnClickListener {
    public final NovelAdapter.NovelHolder holder;

    public PlanOpenClickListener(NovelAdapter.NovelHolder holder, Novel novel, int position) {
        this.holder = holder;
    }
    
    @Override
    public final void onClick(View v) {
        NovelAdapter.NovelActionListener listener = holder.adapter.listener;
        if (listener != null) {
            // 仅检查监听器是否存在
            listener.getClass();
        }
    }
}
