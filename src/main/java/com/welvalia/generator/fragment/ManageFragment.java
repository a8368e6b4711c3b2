/*
 * Lists the novels that FileManager finds on disk and lets the user pick, rename or delete each
 * one, batch-delete a selection, view its folder path, or change its total chapter count.
 * onCreateView binds the views and creates a FileManager only when the host is a MainActivity. It
 * then wires the adapter's five row callbacks and the two buttons, and fills the list. Each change
 * runs from a ModernDialog callback: it calls FileManager first, on success tells the MainActivity
 * host (reloadNovels or removeNovel), and then rebuilds the list from disk with loadNovels.
 */
package com.welvalia.generator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.adapter.NovelAdapter;
import com.welvalia.generator.config.ChapterConfig;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.utils.FileManager;
import com.welvalia.generator.utils.ModernDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State is limited to the bound views, the adapter and the FileManager. When the host is not a
 * MainActivity, the FileManager stays null, so loading does nothing and every file operation takes
 * its failure branch.
 */
public class ManageFragment extends Fragment {
    
    private View rootLayout;
    private RecyclerView rvNovels;
    private Button btnRefresh;
    private Button btnBatchDelete;
    private TextView tvSavePath;
    
    /**
     * Created in initRecyclerView before loadNovels first calls setNovels on it. It also holds the
     * row selection that batchDeleteNovels reads.
     */
    private NovelAdapter adapter;
    /**
     * Set only in onCreateView, and every use below checks it for null before calling it.
     */
    private FileManager fileManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_manage, container, false);
        
        rootLayout = view.findViewById(R.id.rootLayout);
        rvNovels = view.findViewById(R.id.rvNovels);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        btnBatchDelete = view.findViewById(R.id.btnBatchDelete);
        tvSavePath = view.findViewById(R.id.tvSavePath);
        
        // 获取FileManager实例
        if (getActivity() instanceof MainActivity) {
            fileManager = new FileManager(getActivity());
        }
        
        // The adapter must exist before loadNovels hands it data, so initRecyclerView runs first.
        initRecyclerView();
        setupListeners();
        loadNovels();
        displaySavePath();
        
        return view;
    }
    
    /**
     * 显示文件保存路径
     */
    private void displaySavePath() {
        if (fileManager != null && tvSavePath != null) {
            String savePath = fileManager.getBaseDirectoryPath();
            // A path is treated as app-specific storage when it contains /Android/data/, so a path
            // under /storage/emulated/0/Android/data/ gives isPublic false and any other path
            // gives true.
            boolean isPublic = !savePath.contains("/Android/data/");
            if (isPublic) {
                tvSavePath.setText("📱 文件保存路径：" + savePath);
            } else {
                tvSavePath.setText("📱 文件保存路径：" + savePath);
            }
        }
    }
    
    private void initRecyclerView() {
        adapter = new NovelAdapter();
        rvNovels.setLayoutManager(new LinearLayoutManager(getContext()));
        rvNovels.setAdapter(adapter);
        
        // Each row callback receives the tapped novel and its position and forwards to the
        // matching private method below.
        adapter.setOnItemClickListener(new NovelAdapter.OnItemClickListener() {
            @Override
            public void onSelectClick(Novel novel, int position) {
                selectNovel(novel);
            }
            
            @Override
            public void onOpenDirClick(Novel novel, int position) {
                openNovelDirectory(novel);
            }
            
            @Override
            public void onRenameClick(Novel novel, int position) {
                renameNovel(novel, position);
            }
            
            @Override
            public void onDeleteClick(Novel novel, int position) {
                deleteSingleNovel(novel, position);
            }
            
            @Override
            public void onTotalChaptersClick(Novel novel, int position) {
                modifyTotalChapters(novel, position);
            }
        });
    }
    
    private void setupListeners() {
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the novels from storage rather than redrawing the adapter's current
                // list.
                loadNovels();
                Toast.makeText(getContext(), "列表已刷新", Toast.LENGTH_SHORT).show();
            }
        });
        
        btnBatchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batchDeleteNovels();
            }
        });
    }
    
    /**
     * 加载小说列表
     */
    private void loadNovels() {
        if (fileManager != null) {
            // getAllNovels rebuilds the list from storage on each call. Without a FileManager the
            // adapter keeps whatever list it already had.
            List<Novel> novels = fileManager.getAllNovels();
            adapter.setNovels(novels);
        }
    }
    
    /**
     * 选择小说
     */
    private void selectNovel(Novel novel) {
        // Selection is handled entirely by the host, and nothing happens when the host is some
        // other activity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchNovel(novel, true);
        }
    }
    
    /**
     * 打开小说目录
     */
    private void openNovelDirectory(Novel novel) {
        // A null novel or null path and a missing directory are reported separately, so the second
        // toast can include the path. The dialog opens only for a directory that exists.
        if (novel == null || novel.getNovelPath() == null) {
            Toast.makeText(getContext(), "小说目录不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        
        File novelDir = new File(novel.getNovelPath());
        if (!novelDir.exists()) {
            Toast.makeText(getContext(), "小说目录不存在：" + novel.getNovelPath(), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示目录路径信息对话框
        showDirectoryPathDialog(novel);
    }
    
    /**
     * 显示目录路径信息对话框
     */
    private void showDirectoryPathDialog(Novel novel) {
        String message = "小说名称：" + novel.getNovelName() + "\n\n" +
                       "目录路径：\n" + novel.getNovelPath() + "\n\n" +
                       "请使用文件管理器打开该路径，或复制路径后粘贴到文件管理器中";
        
        // Callbacks follow button order: copy path, close (no callback given) and open file
        // manager.
        ModernDialog.showThreeButton(
            getContext(),
            "📂 小说目录",
            message,
            "📋 复制路径",
            "关闭",
            "📁 打开文件管理器",
            () -> {
                // 复制路径到剪贴板
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                    getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // Puts the raw directory path on the primary clip as plain text so the user can
                // paste it into any file manager.
                android.content.ClipData clip = android.content.ClipData.newPlainText("小说目录", novel.getNovelPath());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "✅ 路径已复制到剪贴板\n请打开文件管理器粘贴访问", Toast.LENGTH_LONG).show();
            },
            null,
            () -> {
                // 尝试打开文件管理器
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    
                    Intent chooser = Intent.createChooser(intent, "选择文件管理器");
                    // Resolution is checked on the bare intent, not the chooser, so the else
                    // branch runs when no installed app handles GET_CONTENT at all.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(chooser);
                        Toast.makeText(getContext(), "请在文件管理器中粘贴路径：\n" + novel.getNovelPath(), Toast.LENGTH_LONG).show();
                        
                        // 同时复制到剪贴板
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                            getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("小说目录", novel.getNovelPath());
                        clipboard.setPrimaryClip(clip);
                    } else {
                        Toast.makeText(getContext(), "未找到文件管理器", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Exceptions from starting the chooser or reaching the clipboard are printed
                    // and reported with a toast instead of propagating.
                    e.printStackTrace();
                    Toast.makeText(getContext(), "打开失败，请手动打开文件管理器", Toast.LENGTH_SHORT).show();
                }
            }
        );
    }
    
    /**
     * 重命名小说
     */
    private void renameNovel(Novel novel, int position) {
        // The input field is pre-filled with the current name, so accepting it unchanged hits the
        // no-change check below.
        ModernDialog.showInput(
            getContext(),
            "✏️ 重命名小说",
            "当前小说：" + novel.getNovelName(),
            "请输入新的小说名称",
            novel.getNovelName(),
            InputType.TYPE_CLASS_TEXT,
            newName -> {
                // The comparison is exact and case-sensitive, so renaming "abc" to "ABC" still
                // goes to FileManager.
                if (newName.equals(novel.getNovelName())) {
                    Toast.makeText(getContext(), "名称未改变", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // A missing FileManager and a false result from renameNovel both end in the same
                // toast, which suggests the name already exists.
                if (fileManager != null && fileManager.renameNovel(novel, newName)) {
                    Toast.makeText(getContext(), "✅ 重命名成功", Toast.LENGTH_SHORT).show();
                    
                    // 通知其他页面更新
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).reloadNovels();
                    }
                    
                    // The host reloads its novels before this list does.
                    loadNovels();
                } else {
                    Toast.makeText(getContext(), "❌ 重命名失败，该名称可能已存在", Toast.LENGTH_SHORT).show();
                }
            },
            0
        );
    }
    
    /**
     * 删除单本小说
     */
    private void deleteSingleNovel(Novel novel, int position) {
        ModernDialog.showConfirm(
            getContext(),
            "⚠️ 确认删除",
            "确定要删除《" + novel.getNovelName() + "》及其所有内容吗？\n\n" +
            "⚠️ 此操作不可恢复！",
            "删除",
            "取消",
            () -> {
                // The host removes the novel only after FileManager reports the files deleted. On
                // failure, neither the host nor this list changes.
                if (fileManager != null && fileManager.deleteNovel(novel)) {
                    Toast.makeText(getContext(), "✅ 删除成功", Toast.LENGTH_SHORT).show();
                    
                    // 通知其他页面更新
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).removeNovel(novel);
                    }
                    
                    loadNovels();
                } else {
                    Toast.makeText(getContext(), "❌ 删除失败", Toast.LENGTH_SHORT).show();
                }
            },
            null
        );
    }
    
    /**
     * 批量删除小说
     */
    private void batchDeleteNovels() {
        // The selection lives in the adapter, and an empty selection stops here without opening a
        // dialog.
        List<Novel> selectedNovels = adapter.getSelectedNovels();
        if (selectedNovels.isEmpty()) {
            Toast.makeText(getContext(), "请先选择要删除的小说", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ModernDialog.showConfirm(
            getContext(),
            "⚠️ 确认批量删除",
            "确定要删除选中的 " + selectedNovels.size() + " 部小说及其所有内容吗？\n\n" +
            "⚠️ 此操作不可恢复！",
            "批量删除",
            "取消",
            () -> {
                // Each novel is deleted independently and a failure does not stop the loop. With 3
                // selected and 1 failing, the toast reports 2, and only those 2 are removed from
                // the host.
                int successCount = 0;
                List<Novel> deletedNovels = new ArrayList<>();
                for (Novel novel : selectedNovels) {
                    if (fileManager != null && fileManager.deleteNovel(novel)) {
                        successCount++;
                        deletedNovels.add(novel);
                    }
                }
                
                Toast.makeText(getContext(), "✅ 成功删除 " + successCount + " 部小说", Toast.LENGTH_SHORT).show();
                
                // 通知其他页面更新
                if (getActivity() instanceof MainActivity) {
                    // Only novels whose files were actually deleted are passed to the host.
                    for (Novel novel : deletedNovels) {
                        ((MainActivity) getActivity()).removeNovel(novel);
                    }
                }
                
                // The selection is cleared whether or not every deletion succeeded, then the list
                // is rebuilt from storage.
                adapter.clearSelection();
                loadNovels();
            },
            null
        );
    }
    
    /**
     * 修改总章节数
     */
    private void modifyTotalChapters(Novel novel, int position) {
        // A total of 0 or less counts as unset and shows an empty field rather than "0".
        String currentChapters = novel.getTotalChapters() > 0 ? 
            String.valueOf(novel.getTotalChapters()) : "";
        
        ModernDialog.showInput(
            getContext(),
            "🎯 修改总章节数",
            "小说名称：《" + novel.getNovelName() + "》\n\n" +
            "请输入新的总章节数（必须是" + ChapterConfig.getChaptersPerFile() + "的倍数）：",
            "例如：100",
            currentChapters,
            InputType.TYPE_CLASS_NUMBER,
            input -> {
                try {
                    // Empty or non-numeric input, or a number outside int range, throws
                    // NumberFormatException and lands in the catch at the end.
                    int chapters = Integer.parseInt(input);
                    if (chapters <= 0) {
                        Toast.makeText(getContext(), "总章节数必须大于0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The rule itself lives in ChapterConfig, and the messages describe it as a
                    // multiple of getChaptersPerFile. With 10 per file, 100 would pass and 105
                    // would be rejected.
                    if (!ChapterConfig.isValidChapterCount(chapters)) {
                        Toast.makeText(getContext(), "总章节数必须是" + ChapterConfig.getChaptersPerFile() + "的倍数", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // 如果新数量与当前数量相同，不需要修改
                    if (chapters == novel.getTotalChapters()) {
                        Toast.makeText(getContext(), "数量未改变", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // The host reloads its novels; the list itself is rebuilt from FileManager
                    // below.
                    if (fileManager != null && fileManager.saveTotalChapters(novel, chapters)) {
                        // Reached only after the value passed both checks, differs from the stored
                        // total, and was saved by FileManager.
                        Toast.makeText(getContext(), "✅ 总章节数已更新为 " + chapters + " 章", Toast.LENGTH_SHORT).show();
                        
                        // 通知其他页面更新
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).reloadNovels();
                        }
                        
                        loadNovels();
                    } else {
                        Toast.makeText(getContext(), "❌ 更新失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "请输入有效的数字", Toast.LENGTH_SHORT).show();
                }
            },
            0
        );
    }
    
    @Override
    public void onResume() {
        // onResume also runs right after onCreateView on first display, so the list is loaded
        // twice when the page opens.
        super.onResume();
        // 从其他页面返回时刷新列表
        loadNovels();
    }
}
