/*
 * Lists novels with a checkbox for multi-selection and per-row buttons that forward to a single
 * OnItemClickListener. Selection lives in the adapter as a set of row positions shared by all
 * holders. Checkbox clicks add or remove a position, setNovels and clearSelection empty the set,
 * and getSelectedNovels maps positions back to novels. Each bind also derives chapter totals by
 * multiplying the outline and chapter file counts by ChapterConfig's chapters-per-file value. Taps
 * made while no listener is set are ignored.
 */
package com.welvalia.generator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.R;
import com.welvalia.generator.config.ChapterConfig;
import com.welvalia.generator.model.Novel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 小说列表适配器
 */
public class NovelAdapter extends RecyclerView.Adapter<NovelAdapter.NovelViewHolder> {

    /**
     * Replaced wholesale by setNovels, and the entries of selectedPositions index into this list.
     */
    private List<Novel> novels = new ArrayList<>();
    /**
     * Holds positions rather than novels, so it only has meaning for the list it was built
     * against, which is why setNovels clears it.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * May be null, so every click handler checks it before calling.
     */
    private OnItemClickListener listener;

    /**
     * Each callback gets the novel and the adapter position it had when its row was last bound.
     */
    public interface OnItemClickListener {
        void onSelectClick(Novel novel, int position);
        void onOpenDirClick(Novel novel, int position);
        void onRenameClick(Novel novel, int position);
        void onDeleteClick(Novel novel, int position);
        void onTotalChaptersClick(Novel novel, int position);
    }

    public void setNovels(List<Novel> novels) {
        // Keeps the caller's list directly, not a copy.
        this.novels = novels;
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Skips positions at or past the current size, so a stale entry never throws. The result
     * follows HashSet iteration order, not list order.
     */
    public List<Novel> getSelectedNovels() {
        List<Novel> selected = new ArrayList<>();
        for (int pos : selectedPositions) {
            if (pos < novels.size()) {
                selected.add(novels.get(pos));
            }
        }
        return selected;
    }

    /**
     * Redraws all rows so every checkbox is checked again against the now-empty set.
     */
    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NovelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_novel, parent, false);
        return new NovelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NovelViewHolder holder, int position) {
        Novel novel = novels.get(position);
        // Binding is delegated to the holder, whose click lambdas read the adapter's listener and
        // selection set.
        holder.bind(novel, position);
    }

    @Override
    public int getItemCount() {
        return novels.size();
    }

    /**
     * Non-static so it can reach the enclosing adapter's listener and selectedPositions.
     */
    class NovelViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbSelect;
        private TextView tvNovelName;
        private TextView tvGenreTag;
        private TextView tvNovelInfo;
        private TextView tvOutlineCount;
        private TextView tvChapterCount;
        private TextView tvTotalChapters;
        private Button btnSelect;
        private Button btnOpenDir;
        private Button btnRename;
        private Button btnDelete;

        public NovelViewHolder(@NonNull View itemView) {
            super(itemView);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            tvNovelName = itemView.findViewById(R.id.tvNovelName);
            tvGenreTag = itemView.findViewById(R.id.tvGenreTag);
            tvNovelInfo = itemView.findViewById(R.id.tvNovelInfo);
            tvOutlineCount = itemView.findViewById(R.id.tvOutlineCount);
            tvChapterCount = itemView.findViewById(R.id.tvChapterCount);
            tvTotalChapters = itemView.findViewById(R.id.tvTotalChapters);
            btnSelect = itemView.findViewById(R.id.btnSelect);
            btnOpenDir = itemView.findViewById(R.id.btnOpenDir);
            btnRename = itemView.findViewById(R.id.btnRename);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }

        public void bind(Novel novel, int position) {
            tvNovelName.setText(novel.getNovelName());
            tvGenreTag.setText(novel.getGenre().getDisplayName());

            // 计算大纲和章节对应的章节数
            int chaptersPerFile = ChapterConfig.getChaptersPerFile();
            // For example, 3 outline files with 10 chapters per file gives 30.
            int outlineChapterCount = novel.getOutlineCount() * chaptersPerFile;
            int chapterChapterCount = novel.getChapterCount() * chaptersPerFile;

            // 左下角显示已生成的章节数
            int generatedChapters = chapterChapterCount;
            // Uses the chapter-file total, so 4 chapter files at 10 per file shows 已生成 40 章.
            tvNovelInfo.setText("已生成 " + generatedChapters + " 章");

            // 右侧显示大纲和章节数
            tvOutlineCount.setText(String.format("📋 大纲: %d 个，共%d章", novel.getOutlineCount(), outlineChapterCount));
            tvChapterCount.setText(String.format("📖 章节: %d 个，共%d章", novel.getChapterCount(), chapterChapterCount));

            // 显示总章节数
            int totalChapters = novel.getTotalChapters();
            // Zero or negative totals hide the row. Visibility is set in both branches so a
            // recycled holder does not keep an earlier row's state.
            if (totalChapters > 0) {
                tvTotalChapters.setText("🎯 总章节数: " + totalChapters + " 章");
                tvTotalChapters.setVisibility(View.VISIBLE);
            } else {
                tvTotalChapters.setVisibility(View.GONE);
            }

            // 点击总章节数可以编辑
            tvTotalChapters.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTotalChaptersClick(novel, position);
                }
            });

            // 复选框
            cbSelect.setChecked(selectedPositions.contains(position));
            // A click listener, unlike a checked-change listener, is not triggered by the
            // setChecked call above. The lambda captures this bind's position.
            cbSelect.setOnClickListener(v -> {
                if (cbSelect.isChecked()) {
                    selectedPositions.add(position);
                } else {
                    // Autoboxing lets Set.remove find the entry by value.
                    selectedPositions.remove(position);
                }
            });

            // 操作按钮
            btnSelect.setOnClickListener(v -> {
                if (listener != null) listener.onSelectClick(novel, position);
            });

            btnOpenDir.setOnClickListener(v -> {
                if (listener != null) listener.onOpenDirClick(novel, position);
            });

            btnRename.setOnClickListener(v -> {
                if (listener != null) listener.onRenameClick(novel, position);
            });

            btnDelete.setOnClickListener(v -> {
                if (listener != null) listener.onDeleteClick(novel, position);
            });
        }
    }
}
