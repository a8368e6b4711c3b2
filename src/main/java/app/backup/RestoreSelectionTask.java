/*
 * Works as a `Runnable` with three modes, fixed by the constructor used, and each field holds a
 * different type in each mode. Mode 0 writes the given novels from storage into a backup file and
 * posts success or failure to the UI thread; both temporary files are deleted either way. Mode 1
 * runs after `RestoreTask` has read a backup. It closes the progress dialog and then either
 * reports an empty backup or builds a dialog of tag chips for choosing what to restore. Mode 2
 * closes the dialog, deletes the local and temporary files, and reports the upload outcome.
 */
package app.backup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.view.Gravity;

import com.google.android.material.chip.ChipGroup;
import com.welvalia.generator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui2.DialogUtils;
import app.ui2.NovelTagCatalog;
import app.ui2.ToggleChipClickListener;

public final class RestoreSelectionTask implements Runnable {
    /**
     * Is 0, 1 or 2, set only by the constructor. `run()` switches on it.
     */
    public final int mode;
    /**
     * Holds the fragment in modes 0 and 1, and the inner backup task in mode 2.
     */
    public final Object target;
    public final ProgressDialog dialog;
    public final File file;
    public final File tempFile;
    /**
     * Holds a single `File` in mode 0, the one-slot `File` array in mode 1, and the HTTP response
     * in mode 2.
     */
    public final Object extra;
    /**
     * Holds the novel list in modes 0 and 1, and the backup password in mode 2, which may be null.
     */
    public final Object payload;

    public RestoreSelectionTask(BackupFragment fragment, File file, List novels, ProgressDialog dialog, File tmpFile, File dataFile) {
        mode = 0;
        this.target = fragment;
        this.file = file;
        this.payload = novels;
        this.dialog = dialog;
        this.tempFile = tmpFile;
        this.extra = dataFile;
    }

    /**
     * `RestoreTask` calls this with the decrypted zip as `file`, its own source file as `tmpFile`,
     * and its array whose only slot is the decrypted temporary file, or null when no password was
     * given.
     */
    public RestoreSelectionTask(BackupFragment fragment, ProgressDialog dialog, File file, ArrayList selectedData, File tmpFile, File[] dataFile) {
        mode = 1;
        this.target = fragment;
        this.dialog = dialog;
        this.file = file;
        this.payload = selectedData;
        this.tempFile = tmpFile;
        this.extra = dataFile;
    }

    public RestoreSelectionTask(BackupFragment.BackupTask.UploadCallback.MarkCallback.BackupTaskInner task, ProgressDialog dialog, File file, File tempFile, okhttp3.Response resp, String password) {
        mode = 2;
        this.target = task;
        this.dialog = dialog;
        this.file = file;
        this.tempFile = tempFile;
        this.extra = resp;
        this.payload = password;
    }

    @Override
    public final void run() {
        File dataFile;
        File localFile;
        BackupFragment fragment;
        ProgressDialog dialog;
        File tmpFile;
        List novels;
        switch (mode) {
            case 0:
                fragment = (BackupFragment) this.target;
                localFile = this.file;
                novels = (List) this.payload;
                dialog = this.dialog;
                tmpFile = this.tempFile;
                dataFile = (File) this.extra;
                int lock = BackupFragment.lock;
                try {
                    // The novels' data is read under the storage base directory and written into
                    // `localFile`. Progress is reported through `ProgressDialogUpdater`.
                    BackupIo.writeBackup(localFile, fragment.novelStorage.getBaseDir(), novels, new ProgressDialogUpdater(fragment, dialog));
                    // `TaskRunnable` kind 11 is posted only when `writeBackup` returned without
                    // throwing.
                    fragment.requireActivity().runOnUiThread(new app.tasks2.TaskRunnable(fragment, 11, dialog));
                } catch (Exception e) {
                    // Any failure is sent to `BackupListDisplayer` with mode 2, together with the
                    // exception and the dialog.
                    fragment.requireActivity().runOnUiThread(new BackupListDisplayer(fragment, dialog, e, 2));
                } finally {
                    // The `finally` block runs after either branch, so both temporary files are
                    // removed on success and on failure alike.
                    BackupFragment.deleteFiles(tmpFile, dataFile);
                }
                break;
            case 1:
                fragment = (BackupFragment) this.target;
                dialog = this.dialog;
                localFile = this.file;
                novels = (List) this.payload;
                tmpFile = this.tempFile;
                final File[] selectedData = (File[]) this.extra;
                lock = BackupFragment.lock;
                // The progress dialog is closed before either outcome is shown.
                dialog.dismiss();
                dataFile = selectedData[0];
                // An empty backup ends the restore here. `tmpFile` and `dataFile` are deleted now
                // because no dialog callback will receive them.
                if (novels.isEmpty()) {
                    Toast.makeText(fragment.requireContext(), "备份文件中没有找到小说数据", Toast.LENGTH_SHORT).show();
                    BackupFragment.deleteFiles(tmpFile, dataFile);
                } else {
                    ArrayList _groups = new ArrayList();
                    // All novels are wrapped into a single `TagGroup`, so `_groups` has exactly
                    // one entry and the loop below builds one labelled section.
                    NovelTagCatalog.TagGroup _tagGroup = new NovelTagCatalog.TagGroup(novels);
                    _groups.add(_tagGroup);
                    Context _context = fragment.requireContext();
                    // `_dialogCallback` also receives `localFile`, the zip to restore from, while
                    // `_actionCallback` receives only the two temporary files. Both are handed to
                    // `setButtons` below.
                    OutputFilesCallback _dialogCallback = new OutputFilesCallback(fragment, tmpFile, dataFile, localFile);
                    FilesReadyCallback _actionCallback = new FilesReadyCallback(fragment, tmpFile, dataFile);
                    Dialog _dialog = DialogUtils.createDialog(_context);
                    View _dialogView = _dialog.getLayoutInflater().inflate(R.layout.dialog_modern, null);
                    // Both values are in dp and are scaled by density below. 16 dp becomes the
                    // label's top margin and the chips' left and right padding; 8 dp becomes the
                    // label's bottom margin and the chips' top and bottom padding.
                    float _max = 16.0f;
                    float _total = 8.0f;
                    DialogUtils.setTitle(_dialogView, "选择恢复小说", 0);
                    DialogUtils.setMessage(_dialogView, "请勾选您希望恢复的小说\n未勾选的项目将保持原样。");
                    // The selection dialog takes 75% of the screen height
                    final WindowManager.LayoutParams _layoutParams = new WindowManager.LayoutParams();
                    WindowManager.LayoutParams _attr = _dialog.getWindow().getAttributes();
                    _layoutParams.copyFrom(_attr);
                    // For example, a screen 2400 pixels tall gives 1800. The int cast drops any
                    // fraction.
                    final int _height = (int) (_context.getResources().getDisplayMetrics().heightPixels * 0.75);
                    _layoutParams.height = _height;
                    _dialog.getWindow().setAttributes(_layoutParams);
                    ScrollView _scrollView = _dialogView.findViewById(R.id.dialog_scroll_view);
                    // Height 0 with weight 1 makes the scroll view fill only the space its
                    // linear-layout parent has left. The cast requires that parent to be a
                    // `LinearLayout`.
                    if (_scrollView != null) {
                        LinearLayout.LayoutParams _scrollLayoutParams = (LinearLayout.LayoutParams) _scrollView.getLayoutParams();
                        _scrollLayoutParams.height = 0;
                        _scrollLayoutParams.weight = 1.0f;
                        _scrollView.setLayoutParams(_scrollLayoutParams);
                    }
                    _dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    LinearLayout _container = new LinearLayout(_context);
                    _container.setOrientation(LinearLayout.VERTICAL);
                    final ViewGroup.LayoutParams _containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    _container.setLayoutParams(_containerParams);
                    final int _startTmp = 0;
                    _container.setPadding(_startTmp, _startTmp, _startTmp, 20);
                    // Each group title starts with an empty list. The same map goes to every
                    // chip's `ToggleChipClickListener` and to the positive button's listener, so
                    // they share one selection state.
                    Map<String, ArrayList> _selections = new HashMap();
                    // For example, at density 3.0 the 16 dp value gives 48 px and the 8 dp value
                    // gives 24 px.
                    float _density = _context.getResources().getDisplayMetrics().density;
                    final int _topMargin = (int) (_max * _density);
                    final int _bottomMargin = (int) (_total * _density);
                    for (Iterator _iterator = _groups.iterator(); _iterator.hasNext(); ) {
                        _tagGroup = (NovelTagCatalog.TagGroup) _iterator.next();
                        _selections.put(_tagGroup.title, new ArrayList());
                        TextView _label = new TextView(_context);
                        _label.setText(_tagGroup.title);
                        float _textSize = 15.0f;
                        _label.setTextSize(_textSize);
                        // The null typeface keeps the default family.
                        _label.setTypeface(null, Typeface.BOLD);
                        _label.setTextColor(-13421773);
                        LinearLayout.LayoutParams _labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The left margin of 10 is in raw pixels, unlike the density-scaled top
                        // and bottom margins.
                        _labelParams.setMargins(10, _topMargin, 0, _bottomMargin);
                        _label.setLayoutParams(_labelParams);
                        _container.addView(_label);
                        ChipGroup _flow = new ChipGroup(_context);
                        final int _horizontalSpacing = 12;
                        _flow.setChipSpacingHorizontal(_horizontalSpacing);
                        final int _verticalSpacing = 12;
                        _flow.setChipSpacingVertical(_verticalSpacing);
                        // Each tag of the group becomes one clickable, focusable text chip with
                        // the selector background. The chips are laid out in the `ChipGroup` with
                        // 12 px gaps.
                        for (String _tag : _tagGroup.tags) {
                            TextView _tagView = new TextView(_context);
                            _tagView.setText(_tag);
                            _textSize = 13.0f;
                            _tagView.setTextSize(_textSize);
                            _tagView.setPadding(_topMargin, _bottomMargin, _topMargin, _bottomMargin);
                            _tagView.setGravity(Gravity.CENTER);
                            _tagView.setClickable(true);
                            _tagView.setFocusable(true);
                            _tagView.setBackgroundResource(R.drawable.genre_item_selector);
                            _tagView.setTextColor(-3355444);
                            final View.OnClickListener _click = new ToggleChipClickListener(_selections, _tagGroup, _tag, _tagView);
                            _tagView.setOnClickListener(_click);
                            _flow.addView(_tagView);
                        }
                        _container.addView(_flow);
                    }
                    final FrameLayout _contentContainer = _dialogView.findViewById(R.id.dialog_content_container);
                    // Clearing first leaves the built container as the only child of the content
                    // area.
                    _contentContainer.removeAllViews();
                    _contentContainer.addView(_container);
                    _contentContainer.setVisibility(View.VISIBLE);
                    // `NovelActionListener` kind 3 receives the output callback and the selection
                    // map, so it acts on whatever was toggled by the time the button is pressed.
                    NovelActionListener nextListener = new NovelActionListener(_dialogCallback, 3, _selections);
                    DialogUtils.setButtons(_dialogView, "开始生成", "取消", nextListener, _actionCallback, _dialog);
                    _dialog.setContentView(_dialogView);
                    DialogUtils.showSafely(_dialog);
                }
                break;
            default:
                // Mode 2 hands off to a static helper with the fields cast to their mode 2 types.
                handleBackupTaskResult((BackupFragment.BackupTask.UploadCallback.MarkCallback.BackupTaskInner) this.target, this.dialog, this.file, this.tempFile, (okhttp3.Response) this.extra, (String) this.payload);
        }
    }

    /**
     * Deletes the local backup and the temporary upload file before looking at the result, so both
     * are removed whether marking succeeded or not. It then closes the response and shows a toast.
     * On success the toast tells an encrypted backup (password given) from a plain one; otherwise
     * it includes the HTTP status code.
     */
    private static void handleBackupTaskResult(BackupFragment.BackupTask.UploadCallback.MarkCallback.BackupTaskInner task, Dialog dialog, File localFile, File tempFile, okhttp3.Response resp, String password) {
        dialog.dismiss();
        File[] files = new File[1];
        files[0] = localFile;
        int lock = BackupFragment.lock;
        BackupFragment.deleteFiles(files);
        File[] tempFiles = new File[1];
        tempFiles[0] = tempFile;
        BackupFragment.deleteFiles(tempFiles);
        // `isSuccessful` is true for status codes 200 to 299 and is read before the response is
        // closed. The status code used in the failure text is read afterwards.
        boolean isSuccessful = resp.isSuccessful();
        resp.close();
        // The context comes from the owner fragment reached through the chain of enclosing
        // callbacks. The final 0 is `Toast.LENGTH_SHORT`.
        Toast.makeText(task.outerTask.outerCallback.outerListener.owner.requireContext(),
                isSuccessful ? password != null ? "加密备份成功" : "备份成功"
                        : new StringBuilder().append("标记备份失败: ").append(resp.code()).toString(),
                0).show();
    }
}
