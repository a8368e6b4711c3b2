/*
 * Shows one novel's text files. A tab bar picks the file kind, a vertical list shows the files, a
 * horizontal bar pages them a hundred at a time, and a sliding card shows a chosen file's text.
 * refreshFileList does the central work: it collects matching files from disk, sorts them, splits
 * them into hundred-file groups and feeds both adapters. The listeners built in onCreateView
 * receive this fragment, while fileType and rangeIndex hold the state refreshFileList reads.
 * onResume and a successful edit result both run refreshFileList again.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelFile;
import com.welvalia.generator.widget.NestedScrollViewEx;

import app.ui.ActionClickListener;
import app.ui2.NovelStorage;
import listener.LogoutConfirmListener;
import novellist.NovelFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 小说正文 Fragment — 查看基础设定、章节大纲、章节内容
 * 使用 TabLayout 切换文件类型，按章节范围显示（每组100章）
 */
public class NovelTextFragment extends androidx.fragment.app.Fragment {

    /**
     * Index of the first hundred-file group; rangeIndex falls back to it whenever the range bar is
     * hidden or the saved index is out of range.
     */
    public static final int INITIAL_INDEX = 0;

    public TabLayout tabLayout;
    public RecyclerView fileList;

    public MaterialCardView contentCard;
    public TextView fileContentView;
    public TextView contentTitle;
    public TextView fileCountInfo;
    public TextView novelNameTitle;
    public ImageButton closeButton;
    public ImageButton copyButton;
    public FloatingActionButton editButton;
    public ImageButton deleteButton;
    public RecyclerView rangeList;
    public NestedScrollViewEx contentScroll;

    public NovelFileAdapter fileAdapter;
    public RangeAdapter rangeAdapter;

    /**
     * Taken from MainActivity in onCreateView. It stays null under any other host, which leaves
     * currentNovel null and the list showing the select-a-novel prompt.
     */
    public NovelStorage novelStore;
    public Novel currentNovel;
    /**
     * Must be one of the three keys matched in refreshFileList, since any other value yields an
     * empty list; it starts on the settings key, which fits the first tab added.
     */
    public String fileType = "基础设定";
    /**
     * Zero-based index of the selected group; group i covers sorted files i*100 through i*100+99.
     */
    public int rangeIndex = INITIAL_INDEX;

    /**
     * Request code checked in onActivityResult; only results that carry it trigger a reload.
     */
    private static final int REQ_EDIT_FILE = 1001;
    /**
     * File reopened in the content card after a successful edit; when it is null, the list is only
     * refreshed.
     */
    public NovelFile pendingFile;
    /**
     * Read here only at creation, to set the sort button's label; it starts as ascending.
     */
    public boolean sortDescending = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_novel_text, parent, false);
        // Storage is wired up only when the host is MainActivity, and the current novel is
        // snapshotted here and read again on every visible resume.
        if (getActivity() instanceof MainActivity) {
            novelStore = ((MainActivity) getActivity()).novelManager;
            currentNovel = novelStore.currentNovel;
        }

        tabLayout = v.findViewById(R.id.tabFileType);
        fileList = v.findViewById(R.id.rvFiles);
        contentCard = v.findViewById(R.id.cardContent);
        fileContentView = v.findViewById(R.id.tvFileContent);
        contentTitle = v.findViewById(R.id.tvContentTitle);
        fileCountInfo = v.findViewById(R.id.tvFileCountInfo);
        novelNameTitle = v.findViewById(R.id.tvNovelNameTitle);
        closeButton = v.findViewById(R.id.btnCloseContent);
        copyButton = v.findViewById(R.id.btnCopy);
        editButton = v.findViewById(R.id.btnEdit);
        deleteButton = v.findViewById(R.id.btnDelete);
        rangeList = v.findViewById(R.id.rvRanges);
        contentScroll = v.findViewById(R.id.scrollViewContent);

        // 设置小说名称
        if (currentNovel != null) {
            novelNameTitle.setText(currentNovel.getNovelName());
        }

        // 初始化 Tab
        tabLayout.addTab(tabLayout.newTab().setText("设定"));
        tabLayout.addTab(tabLayout.newTab().setText("大纲"));
        tabLayout.addTab(tabLayout.newTab().setText("正文"));

        TabSelectionListener tabListener = new TabSelectionListener(this);
        // The tab labels are shorter than the fileType keys that refreshFileList switches on.
        tabLayout.addOnTabSelectedListener(tabListener);

        // 初始化文件列表适配器
        fileAdapter = new NovelFileAdapter();
        fileList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        fileList.setAdapter(fileAdapter);

        // 初始化范围条
        rangeAdapter = new RangeAdapter();
        rangeList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // The range bar scrolls horizontally and stays hidden until a non-settings type has more
        // than 100 files.
        rangeList.setAdapter(rangeAdapter);

        // 文件点击事件
        fileAdapter.listener = new LogoutConfirmListener(4, this);

        // 按钮事件
        closeButton.setOnClickListener(new FragmentClickListener(this,0));
        // Close and edit share FragmentClickListener, and copy and delete share
        // EditorClickListener; each is told apart by the code passed along with this fragment.
        copyButton.setOnClickListener(new EditorClickListener(this,0));
        editButton.setOnClickListener(new FragmentClickListener(this,1));
        deleteButton.setOnClickListener(new EditorClickListener(this,1));

        // 排序按钮
        v.findViewById(R.id.tvSortOrder).setOnClickListener(new FragmentClickListener(this, 2));
        ((TextView) v.findViewById(R.id.tvSortOrder))
                .setText(sortDescending ? "倒序" : "正序");

        // 刷新按钮
        v.findViewById(R.id.btnRefresh).setOnClickListener(new EditorClickListener(this,2));

        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list is refreshed only when the fragment is resumed and visible to the user.
        if (isResumed()) {
            // Skipped when the visible hint is false, so a page the user cannot see does not
            // reload from disk.
            if (getUserVisibleHint()) {
                // 重新获取当前小说
                if (novelStore != null) {
                    // Read again so that a novel switched elsewhere while this fragment was paused
                    // is the one shown.
                    currentNovel = novelStore.currentNovel;
                }
                refreshFileList();
            }
        }
    }

    /**
     * 范围适配器
     */
    public final class RangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final NovelTextFragment fragment = NovelTextFragment.this;
        /**
         * Replaced as a whole by refreshFileList, with one label per hundred-file group, for
         * example 1-100, 101-200, 201-250.
         */
        public List<String> rangeLabels = new ArrayList<>();

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chapter_range, parent, false);
            return new RangeViewHolder(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RangeViewHolder holder = (RangeViewHolder) viewHolder;
            String label = rangeLabels.get(position);
            holder.rangeName.setText(label);

            // The card at rangeIndex gets the primary fill and white text, and every other card
            // gets a light grey outline, white fill and secondary text. Because each bind sets all
            // three colors, a recycled holder never keeps a stale highlight.
            if (position == rangeIndex) {
                holder.rangeCard.setStrokeColor(ContextCompat.getColor(getContext(), R.color.button_primary));
                holder.rangeCard.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.button_primary));
                holder.rangeName.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                holder.rangeCard.setStrokeColor(Color.parseColor("#EEEEEE"));
                holder.rangeCard.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                holder.rangeName.setTextColor(ContextCompat.getColor(getContext(), R.color.text_secondary));
            }
        }

        @Override
        public final int getItemCount() {
            return rangeLabels.size();
        }

        public final class RangeViewHolder extends RecyclerView.ViewHolder {
            public static final int DEFAULT_TYPE = 0;
            public final RangeAdapter adapter = RangeAdapter.this;
            public TextView rangeName;
            public MaterialCardView rangeCard;

            public RangeViewHolder(View itemView) {
                super(itemView);
                rangeName = (TextView) itemView.findViewById(R.id.tvRangeName);
                rangeCard = (MaterialCardView) itemView.findViewById(R.id.cardRange);
                itemView.setOnClickListener(new ActionClickListener(4,this));
            }
        }
    }

    /**
     * 隐藏内容卡片
     */
    public final void hideContentCard() {
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        // The card is set GONE only when the slide-out ends; hiding it first would cut the
        // animation off.
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation unused) {
                contentCard.setVisibility(View.GONE);
            }
            @Override public void onAnimationStart(Animation unused) {}
            @Override public void onAnimationRepeat(Animation unused) {}
        });
        contentCard.startAnimation(slideOut);
    }

    /**
     * 刷新文件列表
     */
    public final void refreshFileList() {
        // With no novel selected, the file list is cleared and a prompt is shown in place of the
        // count.
        if (currentNovel == null) {
            fileCountInfo.setText("请先选择小说");
            fileAdapter.files = new ArrayList<>();
            fileAdapter.notifyDataSetChanged();
            return;
        }

        novelNameTitle.setText(currentNovel.getNovelName());

        // Files are collected unsorted, then ordered by NaturalOrderComparator before grouping, so
        // each hundred-file page is a contiguous run of the sorted order.
        List<NovelFile> allFiles = new ArrayList<>();

        // A fileType that matches no case leaves the list empty, which shows a count of 0.
        switch (fileType) {
            // At most two files here, the settings file and the story overview, each added only if
            // it exists on disk.
            case "基础设定":
                File configFile = new File(currentNovel.getSettingFilePath());
                if (configFile.exists()) {
                    allFiles.add(new NovelFile(configFile,  "基础设定"));
                }
                File outlineFile = new File(currentNovel.getStoryOverviewFilePath());
                if (outlineFile.exists()) {
                    allFiles.add(new NovelFile(outlineFile,  "基础设定"));
                }
                break;
            case "章节大纲":
                File outlineDir = new File(currentNovel.getOutlineDirPath());
                if (outlineDir.exists()) {
                    // listFiles returns null on an I/O error or when the path is not a directory,
                    // hence the null check.
                    File[] files = outlineDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            // Only .txt files count, and titles.txt is left out.
                            if (f.getName().endsWith(".txt") && !f.getName().equals("titles.txt")) {
                                allFiles.add(new NovelFile(f,  fileType));
                            }
                        }
                    }
                }
                break;
            case "章节内容":
                File contentDir = new File(currentNovel.getContentDirPath());
                if (contentDir.exists()) {
                    File[] files = contentDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".txt") && !f.getName().equals("titles.txt")) {
                                allFiles.add(new NovelFile(f,  fileType));
                            }
                        }
                    }
                }
                break;
        }

        // 排序
        Collections.sort(allFiles, new NaturalOrderComparator(this));

        // 分组
        int totalCount = allFiles.size();
        // Paging applies only to the outline and content types, and only beyond 100 files; exactly
        // 100 still shows as a single list.
        if (!fileType.equals("基础设定") && totalCount > 100) {
            rangeList.setVisibility(View.VISIBLE);
            // Ceiling division: 250 files give (250+99)/100 = 3 groups, labelled 1-100, 101-200
            // and 201-250.
            int groupCount = (totalCount + 100 - 1) / 100;
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < groupCount; i++) {
                int start = i * 100 + 1;
                int end = Math.min((i + 1) * 100, totalCount);
                labels.add(start + "-" + end);
            }
            rangeAdapter.rangeLabels = labels;
            rangeAdapter.notifyDataSetChanged();

            // A group index left over from a larger list resets to the first group, for example 3
            // after the list shrank to 2 groups.
            if (rangeIndex >= groupCount) {
                rangeIndex = INITIAL_INDEX;
            }

            // For 250 files and rangeIndex 2, this takes indices 200 up to 250, the last 50 files.
            // The slice is copied into a new list, so the adapter does not hold a view backed by
            // allFiles.
            int startIndex = rangeIndex * 100;
            int endIndex = Math.min(startIndex + 100, totalCount);
            List<NovelFile> grouped = new ArrayList<>(allFiles.subList(startIndex, endIndex));

            fileAdapter.files = grouped;
            fileAdapter.notifyDataSetChanged();
        } else {
            // Without paging the whole list is shown, and rangeIndex is reset so a later paged
            // view starts at the first group.
            rangeList.setVisibility(View.GONE);
            rangeIndex = INITIAL_INDEX;
            fileAdapter.files = allFiles;
            fileAdapter.notifyDataSetChanged();
        }

        // The count is the total across all groups, not the size of the page on screen.
        fileCountInfo.setText(String.format("共 %d 个文件", totalCount));
    }

    /**
     * 显示文件内容
     */
    public final void showFileContent(NovelFile file) {
        contentTitle.setText(file.getName());

        // 读取文件内容
        String content = NovelStorage.readFileAt(file.getFile().getAbsolutePath());
        // A null read and an empty file both show the same empty-content message.
        if (content == null || content.isEmpty()) {
            fileContentView.setText("文件内容为空");
        } else {
            fileContentView.setText(content);
        }

        if (contentScroll != null) {
            contentScroll.post(new androidx.activity.UiAction2(15, this));
        }

        // 基础设定类型隐藏删除按钮
        if ("基础设定".equals(fileType)) {
            // Delete is offered only for outline and content files.
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        // The card is made visible before the slide-in starts, so the animation can be seen.
        contentCard.setVisibility(View.VISIBLE);
        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        contentCard.startAnimation(slideIn);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only on RESULT_OK for the edit request; a cancelled edit leaves the list and the
        // card as they were.
        if (requestCode == REQ_EDIT_FILE) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                refreshFileList();
                // The edited file is reopened, so the card shows the saved text read again from
                // disk.
                if (pendingFile != null) {
                    showFileContent(pendingFile);
                }
            }
        }
    }
}
