/*
 * RecyclerView adapter for the novel list that keeps a full list and a filtered view of it, and
 * tracks checked rows by position. Each bind fills one row with the novel's name, genre, counts,
 * creation time, word count and cloud backup state. filter rebuilds filteredNovels from allNovels
 * and clears the selection. Each bind also attaches fresh click listeners that capture the holder,
 * novel and position, and they reach back to the adapter through the holder to read listener or
 * selectedPositions.
 */
package novellist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.Helpers;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.R;
import com.welvalia.generator.model.Novel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 小说列表适配器
 */
public final class NovelAdapter extends RecyclerView.Adapter {

    /**
     * Only this list is displayed; within this class it is replaced only by filter, so it stays
     * empty until filter runs even if allNovels has items.
     */
    public List<Novel> filteredNovels = new ArrayList<>();
    /**
     * Source list for filter; it is a raw list whose elements are read as Novel during filtering.
     */
    public ArrayList allNovels = new ArrayList<>();
    public NovelActionListener listener;
    /**
     * Holds Integer adapter positions of checked rows, not novels, so it only matches the current
     * order of filteredNovels.
     */
    public HashSet selectedPositions;

    public NovelAdapter() {
        // 初始化代码
        selectedPositions = new HashSet();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_novel, parent, false);
        return new NovelHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NovelHolder holder = (NovelHolder) viewHolder;
        Novel novel = filteredNovels.get(position);

        // 设置序号（倒序：最新的数字最大）
        int displayIndex = holder.adapter.filteredNovels.size() - position;
        holder.indexView.setText(String.valueOf(displayIndex));

        // 设置小说名称
        holder.nameView.setText(novel.getNovelName());

        // 设置题材标签
        holder.genreView.setText(novel.getGenre().getDisplayName());

        // 设置大纲和章节数量统计
        int totalOutlines = novel.getOutlineCount() * (1);
        int totalChapters = novel.getChapterCount() * (1);

        holder.outlineCountView.setText(String.format("📋 大纲: 共%d章", totalOutlines));
        holder.chapterCountView.setText(String.format("📖 章节: 共%d章", totalChapters));

        // 设置总章节数（如果大于0才显示整体总章节数）
        int totalChaptersOverall = novel.getTotalChapters();
        if (totalChaptersOverall > 0) {
            holder.totalChaptersView.setText("🎯 总章节数: " + totalChaptersOverall + " 章");
            holder.totalChaptersView.setVisibility(View.VISIBLE);
        } else {
            holder.totalChaptersView.setVisibility(View.GONE);
        }

        // 设置创建时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        holder.createdAtView.setText(Helpers.builder("🕒 ").append(sdf.format(new Date(novel.getCreatedAt()))).toString());

        // 设置总字数
        long totalWords = novel.getTotalWordCount();
        String wordCountText;
        // From 10000 words up the count is shown in units of ten thousand with one decimal, so
        // 123456 becomes 12.3 followed by the ten-thousand unit; 9999 is shown as a plain count.
        if (totalWords >= 10000) {

            wordCountText = String.format(Locale.CHINA, "%.1f万字", totalWords / 10000.0);
        } else {
            wordCountText = totalWords + "字";
        }
        holder.wordCountView.setText(Helpers.builder("📝 ").append(wordCountText).toString());

        // 设置云备份状态
        long lastCloudBackupTime = novel.getLastCloudBackupTime();
        // A time of 0 or less means the novel was never backed up.
        if (lastCloudBackupTime > 0) {
            SimpleDateFormat backupFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            holder.cloudStatusView.setText(Helpers.builder("☁️ 云备份: ").append(backupFormat.format(new Date(lastCloudBackupTime))).toString());
            // Fixed opaque green ARGB for rows that have a backup.
            holder.cloudStatusView.setTextColor(0xFF4CAF50);
        } else {
            holder.cloudStatusView.setText("☁️ 云备份: 未备份");
            // If the color resource cannot be resolved, a fixed gray is used so the row still
            // renders.
            try {
                holder.cloudStatusView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.text_secondary));
            } catch (Exception e) {
                holder.cloudStatusView.setTextColor(0xFF999999);
            }
        }
        // 总章节数文字点击
        holder.totalChaptersView.setOnClickListener(new PlanOpenClickListener(holder, novel, position));
        // 设置选择框状态
        holder.selectBox.setChecked(holder.adapter.selectedPositions.contains(position));
        // This listener reads the box after it toggles, then adds or removes this position.
        holder.selectBox.setOnClickListener(new SelectClickListener(holder, position));
        // 设置按钮点击事件
        holder.selectButton.setOnClickListener(new SwitchNovelClickListener(holder, novel, position));
        holder.renameButton.setOnClickListener(new RenameClickListener(holder, novel, position));
        holder.deleteButton.setOnClickListener(new DeleteClickListener(holder, novel, position));
    }

    @Override
    public final int getItemCount() {
        return filteredNovels.size();
    }

    /**
     * 过滤小说列表
     */
    public final void filter(String keyword) {
        // A null, empty or whitespace-only keyword restores a copy of the full list.
        if (keyword == null || keyword.trim().isEmpty()) {
            filteredNovels = new ArrayList<>(allNovels);
        } else {
            // Matching is a case-insensitive substring test on the novel name, so the keyword AB
            // matches a name containing ab; the keyword is not trimmed here, so any surrounding
            // spaces must also appear in the name.
            keyword = keyword.toLowerCase(Locale.CHINA);
            List<Novel> filtered = new ArrayList<>();

            for (Novel novel : (ArrayList<Novel>) allNovels) {
                if (novel.getNovelName().toLowerCase(Locale.CHINA).contains(keyword)) {
                    filtered.add(novel);
                }
            }
            filteredNovels = filtered;
        }
        // The selection is cleared because its positions refer to the list being replaced.
        selectedPositions.clear();
        // Full refresh, since the new list can differ from the old one in any way.
        notifyDataSetChanged();
    }

    /**
     * 小说操作监听接口
     */
    public interface NovelActionListener {
    }


    /**
     * ViewHolder
     */
    public final class NovelHolder extends RecyclerView.ViewHolder {
        /**
         * Gives the listeners created for this row a path back to the adapter's listener and
         * selection set.
         */
        public final NovelAdapter adapter = NovelAdapter.this;
        public CheckBox selectBox;
        public TextView indexView;
        public TextView nameView;
        public TextView genreView;
        public TextView outlineCountView;
        public TextView chapterCountView;
        public TextView totalChaptersView;  // 总章节数
        public TextView createdAtView;
        public TextView wordCountView;  // 总字数
        public TextView cloudStatusView;  // 云备份状态
        public Button selectButton;
        public Button renameButton;
        public Button deleteButton;

        public NovelHolder(View itemView) {
            super(itemView);
            selectBox = itemView.findViewById(R.id.cbSelect);
            indexView = itemView.findViewById(R.id.tvIndex);
            nameView = itemView.findViewById(R.id.tvNovelName);
            genreView = itemView.findViewById(R.id.tvGenreTag);
            outlineCountView = itemView.findViewById(R.id.tvOutlineCount);
            chapterCountView = itemView.findViewById(R.id.tvChapterCount);
            totalChaptersView = itemView.findViewById(R.id.tvTotalChapters);
            // 初始化按钮
            selectButton = itemView.findViewById(R.id.btnSelect);
            renameButton = itemView.findViewById(R.id.btnRename);
            deleteButton = itemView.findViewById(R.id.btnDelete);
            createdAtView = itemView.findViewById(R.id.tvCreatedAt);
            wordCountView = itemView.findViewById(R.id.tvTotalWordCount);
            cloudStatusView = itemView.findViewById(R.id.tvCloudStatus);
        }
    }
}
