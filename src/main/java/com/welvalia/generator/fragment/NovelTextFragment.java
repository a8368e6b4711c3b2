/*
 * Shows the text files of the current novel. A type spinner picks one of three categories,
 * loadFileList fills the file spinner from disk for that category, and picking a file reads its
 * text into tvFileContent through FileManager. The novel comes from the FileManager shared by
 * MainActivity and is re-read before reading or editing, so a novel switched elsewhere is picked
 * up. Edit opens TextEditorActivity for a result and reloads the text when it reports a save;
 * delete goes through a confirm dialog first. Lifecycle and visibility callbacks switch the root
 * layout between interactive and touch-blocked, and reload the list whenever the fragment is
 * shown.
 */
package com.welvalia.generator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.card.MaterialCardView;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.TextEditorActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.utils.FileManager;
import com.welvalia.generator.utils.ModernDialog;
import com.welvalia.generator.utils.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 小说文本查看Fragment
 */
public class NovelTextFragment extends Fragment {
    private static final String TAG = "NovelTextFragment";
    /**
     * Request code passed to startActivityForResult; onActivityResult matches it to recognise
     * results coming back from the editor.
     */
    private static final int REQUEST_CODE_EDIT = 1001;

    /**
     * Root view that setViewsEnabled shows or hides and blocks as a whole.
     */
    private View rootLayout;
    private Spinner spinnerFileType;
    private Spinner spinnerFileList;
    private Button btnRefresh;
    private Button btnDelete;
    private Button btnEdit;
    private TextView tvFileContent;
    private NestedScrollView scrollViewContent;
    private MaterialCardView cardFileSelector;
    private MaterialCardView cardContent;

    private FileManager fileManager;
    private Novel currentNovel;

    /**
     * Must equal one of the three labels in setupFileTypeSpinner, because the switches in
     * loadFileList, loadFileContent and openTextEditor match these exact strings; any other value
     * leaves the list empty and the path blank.
     */
    private String currentFileType = "基础设定";
    /**
     * Holds whatever label is selected in the file spinner, which may be a placeholder ("暂无文件" or
     * "请先选择或创建小说") rather than a real file; updateButtonStates and openTextEditor filter those
     * out.
     */
    private String currentFileName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_text, container, false);

        // 获取文件管理器
        if (getActivity() instanceof MainActivity) {
            // fileManager is set only when the host is MainActivity; otherwise it stays null and
            // refreshFileList and refreshCurrentNovel do nothing.
            fileManager = ((MainActivity) getActivity()).getFileManager();
            // 使用MainActivity中共享的当前小说对象，确保数据一致性
            currentNovel = fileManager.getCurrentNovel();
        }

        // 初始化视图
        rootLayout = view.findViewById(R.id.rootLayout);
        // Views are bound before the spinner and listener setup below, since those methods and
        // their callbacks write to these fields.
        spinnerFileType = view.findViewById(R.id.spinnerFileType);
        spinnerFileList = view.findViewById(R.id.spinnerFileList);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        btnDelete = view.findViewById(R.id.btnDelete);
        btnEdit = view.findViewById(R.id.btnEdit);
        tvFileContent = view.findViewById(R.id.tvFileContent);
        scrollViewContent = view.findViewById(R.id.scrollViewContent);
        cardFileSelector = view.findViewById(R.id.cardFileSelector);
        cardContent = view.findViewById(R.id.cardContent);

        // 设置文件类型下拉框
        setupFileTypeSpinner();

        // 设置监听器
        setupListeners();

        // 初始状态下禁用所有View的交互
        setViewsEnabled(false);

        // 入场动画
        startEnterAnimations();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables interaction only if the fragment is resumed, user-visible and at least STARTED;
        // otherwise the layout stays blocked.
        checkVisibilityAndUpdateState();
        // 只有在Fragment完全可见时才加载数据
        if (isResumed() && getUserVisibleHint()) {
            // Reloads from disk on every resume, so files changed elsewhere show up.
            loadFileList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks the layout while paused, so touches during transitions are swallowed.
        setViewsEnabled(false);
    }

    /**
     * 可见性变化时更新交互状态
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only once resumed; before that, onResume will run the same check and load.
        if (isResumed()) {
            checkVisibilityAndUpdateState();
            if (isVisibleToUser) {
                loadFileList();
            }
        }
    }

    /**
     * Fragment隐藏/显示回调
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers show/hide transactions, which do not go through setUserVisibleHint; showing also
        // reloads the list.
        setViewsEnabled(!hidden);
        if (!hidden) {
            loadFileList();
        }
    }

    private void checkVisibilityAndUpdateState() {
        // getUserVisibleHint defaults to true when no host sets it, so for a plainly added
        // fragment this reduces to the lifecycle check.
        boolean visible = isResumed() && getUserVisibleHint()
                && getLifecycle().getCurrentState().isAtLeast(
                        Lifecycle.State.STARTED);
        setViewsEnabled(visible);
    }

    private void setViewsEnabled(boolean enabled) {
        // Does nothing to the views before rootLayout is bound, but still logs the request.
        if (rootLayout != null) {
            if (enabled) {
                rootLayout.setVisibility(View.VISIBLE);
                rootLayout.setEnabled(true);
                rootLayout.setClickable(true);
                rootLayout.setFocusable(true);
                // Removing the listener lets touches reach the children again.
                rootLayout.setOnTouchListener(null);
            } else {
                rootLayout.setVisibility(View.INVISIBLE);
                rootLayout.setEnabled(false);
                rootLayout.setClickable(false);
                rootLayout.setFocusable(false);
                // Returning true consumes every touch event delivered to the root layout while it
                // is disabled.
                rootLayout.setOnTouchListener((v, event) -> true);
            }
        }
        Log.d(TAG, "setViewsEnabled: " + enabled + ", visibility: " +
                (enabled ? "VISIBLE" : "INVISIBLE"));
    }

    /**
     * 设置文件类型下拉框
     */
    private void setupFileTypeSpinner() {
        // These labels double as the switch keys used for listing, reading, editing and deleting.
        String[] fileTypes = {"基础设定", "章节大纲", "章节内容"};
        ArrayAdapter<String> adapter = UiHelper.createSpinnerAdapter(
            requireContext(), fileTypes);
        spinnerFileType.setAdapter(adapter);

        Log.d(TAG, "文件类型Spinner已设置，选项数量: " + fileTypes.length);

        spinnerFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The selected view may be null during re-layout, so the instanceof check guards
                // the recolouring.
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(0xFF212121); // 深灰色
                }
                // Changing the type rebuilds the file list, which moves the file selection back to
                // its first entry.
                currentFileType = (String) adapterView.getItemAtPosition(position);
                Log.d(TAG, "选择文件类型: " + currentFileType + ", position: " + position);
                loadFileList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // 默认选中第一项（基础设定）
        spinnerFileType.setSelection(0);
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        // 刷新按钮
        btnRefresh.setOnClickListener(v -> {
            animateRefreshButton();
            loadFileList();
        });

        // 删除按钮
        btnDelete.setOnClickListener(v -> showDeleteConfirmDialog());

        // 编辑按钮：点击打开编辑页面
        btnEdit.setOnClickListener(v -> openTextEditor());

        // 文件下拉框
        spinnerFileList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(0xFF212121); // 深灰色
                }
                // Loads the content, then updates the buttons; a placeholder name gives "暂无内容" and
                // dimmed buttons.
                currentFileName = (String) adapterView.getItemAtPosition(position);
                Log.d(TAG, "选择文件: " + currentFileName + ", position: " + position);
                loadFileContent(currentFileName);
                updateButtonStates();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * 刷新当前Fragment的文件列表（供外部调用）
     */
    public void refreshFileList() {
        // Public entry for the host after a novel switch; unlike refreshCurrentNovel it takes the
        // shared novel as-is, even null.
        if (fileManager != null) {
            currentNovel = fileManager.getCurrentNovel();
            loadFileList();
        }
    }

    /**
     * 刷新当前小说对象，确保与共享数据同步
     */
    private void refreshCurrentNovel() {
        if (fileManager != null) {
            // Replaces the local novel only when the shared one is non-null and its path differs,
            // so a cleared shared novel keeps the previous one here.
            Novel sharedNovel = fileManager.getCurrentNovel();
            // 如果共享的小说对象与当前对象不同，则更新
            if (sharedNovel != null && (currentNovel == null ||
                !sharedNovel.getNovelPath().equals(currentNovel.getNovelPath()))) {
                Log.d(TAG, "更新当前小说: " + (currentNovel != null ? currentNovel.getNovelName() : "null")
                    + " -> " + sharedNovel.getNovelName());
                currentNovel = sharedNovel;
            }
        }
    }

    /**
     * 打开文本编辑器
     */
    private void openTextEditor() {
        // 先刷新当前小说对象，确保数据最新
        refreshCurrentNovel();

        // 检查是否有选中的文件
        if (currentFileName == null || currentFileName.isEmpty() ||
            currentFileName.equals("暂无文件") ||
            currentFileName.equals("请先选择或创建小说")) {
            // Rejects an empty name and both placeholder labels before building any path.
            showToast("请先选择要编辑的文件");
            return;
        }

        // 检查是否有当前小说
        if (currentNovel == null) {
            showToast("请先选择小说");
            return;
        }

        // 获取文件路径
        String filePath = "";
        // The setting type uses the novel's fixed setting path and ignores the file name; the
        // other two join the directory and name, e.g. directory "outline" and "ch1.txt" give
        // "outline" + separator + "ch1.txt".
        switch (currentFileType) {
            case "基础设定":
                filePath = currentNovel.getSettingFilePath();
                break;
            case "章节大纲":
                filePath = currentNovel.getOutlineDirPath() + File.separator + currentFileName;
                break;
            case "章节内容":
                filePath = currentNovel.getContentDirPath() + File.separator + currentFileName;
                break;
        }

        // 使用startActivityForResult启动文本编辑器
        Intent intent = new Intent(getActivity(), TextEditorActivity.class);
        intent.putExtra("file_path", filePath);
        intent.putExtra("file_name", currentFileName);
        intent.putExtra("file_type", currentFileType);
        // Started from the fragment so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_EDIT);
        Log.d(TAG, "打开文本编辑器 [小说: " + currentNovel.getNovelName() + ", 文件: " + filePath + "]");
    }

    /**
     * 加载文件列表
     */
    private void loadFileList() {
        // 如果没有当前小说，显示提示
        if (currentNovel == null) {
            // A one-entry placeholder list; selecting it disables the buttons through the file
            // spinner listener.
            List<String> tips = new ArrayList<>();
            tips.add("请先选择或创建小说");
            ArrayAdapter<String> adapter = UiHelper.createSpinnerAdapter(
                requireContext(), tips);
            spinnerFileList.setAdapter(adapter);
            tvFileContent.setText("暂无小说，请在侧边栏选择或创建小说");
            updateButtonStates();
            return;
        }

        List<String> fileList = new ArrayList<>();

        switch (currentFileType) {
            case "基础设定":
                // 检查小说基础设定文件是否存在，存在则加入文件列表
                File settingFile = new File(currentNovel.getSettingFilePath());
                // Listed under a fixed display name rather than the real file name, since reading
                // and editing this type ignore the name.
                if (settingFile.exists()) {
                    fileList.add("小说基础设定.txt");
                }
                break;

            case "章节大纲":
                // 读取章节大纲目录下的所有文件
                File outlineDir = new File(currentNovel.getOutlineDirPath());
                if (outlineDir.exists() && outlineDir.isDirectory()) {
                    // listFiles returns null on an I/O error and does not recurse; only names
                    // ending in ".txt" (case-sensitive) are kept, in the order the file system
                    // returns them.
                    File[] outlineFiles = outlineDir.listFiles();
                    if (outlineFiles != null) {
                        for (File file : outlineFiles) {
                            if (file.getName().endsWith(".txt")) {
                                fileList.add(file.getName());
                            }
                        }
                    }
                }
                break;

            case "章节内容":
                // 读取章节内容目录下的所有文件
                File contentDir = new File(currentNovel.getContentDirPath());
                if (contentDir.exists() && contentDir.isDirectory()) {
                    File[] contentFiles = contentDir.listFiles();
                    if (contentFiles != null) {
                        for (File file : contentFiles) {
                            if (file.getName().endsWith(".txt")) {
                                fileList.add(file.getName());
                            }
                        }
                    }
                }
                break;
        }

        // 如果没有文件，显示提示
        if (fileList.isEmpty()) {
            // Keeps the spinner non-empty so a selection event still fires and resets the content
            // view and buttons.
            fileList.add("暂无文件");
        }

        Log.d(TAG, "加载文件列表，类型: " + currentFileType + ", 文件数量: " + fileList.size());
        for (String file : fileList) {
            Log.d(TAG, "  - " + file);
        }

        // 使用统一样式的Adapter更新下拉框
        ArrayAdapter<String> adapter = UiHelper.createSpinnerAdapter(
            requireContext(), fileList);
        // A fresh adapter replaces the old list entirely.
        spinnerFileList.setAdapter(adapter);

        // 默认选择第一个文件（如果有文件）
        if (!fileList.isEmpty()) {
            // The list is never empty at this point, so the first entry is always selected.
            spinnerFileList.setSelection(0);
        }
    }

    /**
     * 加载文件内容
     */
    private void loadFileContent(String fileName) {
        // 先刷新当前小说对象，确保数据最新
        refreshCurrentNovel();

        // Placeholders are handled before the novel check so they never reach a file read.
        if (fileName.equals("暂无文件") || fileName.equals("请先选择或创建小说")) {
            tvFileContent.setText("暂无内容");
            return;
        }

        // 检查是否有当前小说
        if (currentNovel == null) {
            tvFileContent.setText("请先选择小说");
            return;
        }

        String content = "";
        switch (currentFileType) {
            case "基础设定":
                // The setting file is read through FileManager rather than through a path built
                // here.
                content = fileManager.readNovelSetting();
                break;

            case "章节大纲":
                String outlinePath = currentNovel.getOutlineDirPath() + File.separator + fileName;
                content = fileManager.readFile(outlinePath);
                break;

            case "章节内容":
                String contentPath = currentNovel.getContentDirPath() + File.separator + fileName;
                content = fileManager.readFile(contentPath);
                break;
        }

        // 显示内容
        if (content == null || content.isEmpty()) {
            // Null or empty text is shown as a fixed message instead of a blank view.
            content = "文件内容为空";
        }
        tvFileContent.setText(content);
        Log.d(TAG, "加载文件内容 [小说: " + currentNovel.getNovelName() + ", 文件: " + fileName + "]");
    }

    /**
     * 入场动画
     */
    private void startEnterAnimations() {
        if (cardFileSelector == null || cardContent == null) return;

        // 文件选择卡片：从左滑入
        Animation anim1 = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_left);
        cardFileSelector.startAnimation(anim1);

        // 内容卡片：轻微弹入
        Animation anim2 = AnimationUtils.loadAnimation(requireContext(), R.anim.card_enter);
        // The content card starts 200 ms after the selector card, staggering the two entry
        // animations.
        cardContent.postDelayed(() -> cardContent.startAnimation(anim2), 200);
    }

    /**
     * 刷新按钮动画
     */
    private void animateRefreshButton() {
        if (btnRefresh == null) return;
        // Purely visual; the list reload runs right after, without waiting for the animation.
        Animation zoomIn = AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in);
        btnRefresh.startAnimation(zoomIn);
    }

    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirmDialog() {
        // Rejects an empty name and the "暂无文件" placeholder before asking for confirmation.
        if (currentFileName == null || currentFileName.isEmpty() ||
            currentFileName.equals("暂无文件")) {
            showToast("请先选择要删除的文件");
            return;
        }

        // Confirming calls deleteCurrentFile; the null cancel action just closes the dialog.
        ModernDialog.showConfirm(requireContext(),
            "⚠️ 确认删除",
            "确定要删除文件「" + currentFileName + "」吗？\n\n⚠️ 此操作不可恢复！",
            "删除",
            "取消",
            () -> deleteCurrentFile(),
            null);
    }

    /**
     * 删除当前文件（使用具体类型删除）
     */
    private void deleteCurrentFile() {
        // Deletion is keyed by the type label and the displayed name; FileManager resolves the
        // actual file.
        boolean success = fileManager.deleteFileByTypeAndName(currentFileType, currentFileName);

        if (success) {
            showToast("文件已删除");
            // Reloading re-selects the first remaining entry, or the placeholder if none is left.
            loadFileList(); // 重新加载文件列表
        } else {
            showToast("删除失败，请重试");
        }
    }

    /**
     * 更新按钮状态
     */
    private void updateButtonStates() {
        // Both placeholder labels count as no file; disabled buttons are also dimmed to half
        // opacity.
        boolean hasFile = currentFileName != null && !currentFileName.isEmpty() &&
                         !currentFileName.equals("暂无文件") && !currentFileName.equals("请先选择或创建小说");

        // 删除按钮
        if (btnDelete != null) {
            btnDelete.setEnabled(hasFile);
            btnDelete.setAlpha(hasFile ? 1.0f : 0.5f);
        }

        // 编辑按钮
        if (btnEdit != null) {
            btnEdit.setEnabled(hasFile);
            btnEdit.setAlpha(hasFile ? 1.0f : 0.5f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on the editor's request code with RESULT_OK, and reloads only when the result
        // carries "saved" set to true.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == MainActivity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("saved", false)) {
                // 文件已保存，重新加载文件内容
                loadFileContent(currentFileName);
                showToast("文件已更新");
                Log.d(TAG, "文件编辑成功，已重新加载");
            }
        }
    }

    private void showToast(String message) {
        // requireContext throws if the fragment is no longer attached to a context.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
