/*
 * Handles three ConfigBottomSheet buttons, chosen by the action code given at construction. Action
 * 0 opens the genre picker on MainActivity and closes the sheet. Action 1 starts novel creation
 * from the trimmed prompt. Any other value validates the content chapter count and asks the
 * activity to generate that many chapters. Each branch acts only when the sheet's activity is a
 * MainActivity, and input problems are reported with short toasts.
 */
package app.backup;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.ui.MainModeCallback;
import app.ui2.DialogUtils;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;

public final class GenerateClickListener implements View.OnClickListener {
    public final int action;
    public final ConfigBottomSheet dialog;

    public GenerateClickListener(ConfigBottomSheet configSheet, int i) {
        this.action = i;
        this.dialog = configSheet;
    }

    @Override
    public final void onClick(View view) {
        // Holds the parsed chapter count for the default branch; the other branches never read it.
        int i = 0;
        switch (this.action) {
            case 0:
                if (dialog.isAdded() && (dialog.getActivity() instanceof MainActivity)) {
                    MainActivity activity = (MainActivity) dialog.getActivity();
                    NovelGenre novelGenre = activity.currentGenre;
                    if (novelGenre == null) {
                        // Preselects XUANHUAN in the dialog when no genre has been chosen yet.
                        novelGenre = NovelGenre.XUANHUAN;
                    }

                    // 显示题材选择对话框
                    DialogUtils.showGenreDialog(activity, novelGenre, new MainModeCallback(activity, 1));

                    // 关闭底部配置面板
                    dialog.dismiss();
                }
                return;
            case 1:
                // Trimming means a prompt of only spaces counts as empty and gets the toast.
                String trim = dialog.promptInput.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    Toast.makeText(dialog.getContext(), "请描述你的故事核心", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 启动生成（此处不关闭对话框）
                if (dialog.isAdded() && dialog.getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) dialog.getActivity();
                    // autoContinue is cleared before each manual start, here and in the chapter
                    // branch.
                    activity.autoContinue = false;
                    // The sheet itself is handed to createNovel, wrapped in a UiAction2 with code
                    // 13.
                    activity.createNovel(trim, new androidx.activity.UiAction2(13, dialog));
                }
                return;
            default:
                // Reads the content-chapter field, not the outline field used by
                // HelpClickListener.
                String trim2 = dialog.contentChapterInput.getText().toString().trim();
                if (TextUtils.isEmpty(trim2)) {
                    Toast.makeText(dialog.getContext(), "请输入章节数", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(trim2)) {
                    return;
                } else {
                    // A leading zero rejects inputs such as "0" and "05" before parsing, where
                    // "05" would otherwise become 5.
                    if (trim2.startsWith("0")) {
                        Toast.makeText(dialog.getContext(), "无效输入：不能以0开头", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // Non-digits or values beyond int range, such as "3000000000", throw
                        // NumberFormatException and end the click with a toast.
                        i = Integer.parseInt(trim2);
                    } catch (NumberFormatException e) {
                        Toast.makeText(dialog.getContext(), "无效输入：请重新输入", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        return;
                    }
                }

                // The cap comes from currentNovel when present, otherwise from currentChapterTotalLimit.
                // A total of 30 refuses 31, and a total of 0 or less stops with a prompt to create
                // a novel first.
                if (dialog.getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) dialog.getActivity();
                    Novel novel = activity.currentNovel;
                    int totalChapters;
                    if (novel != null) {
                        totalChapters = novel.getTotalChapters();
                    } else {
                        totalChapters = activity.currentChapterTotalLimit;
                    }
                    if (totalChapters > 0 && i > totalChapters) {
                        Toast.makeText(dialog.getContext(), "章节数不能超过总章节数 (" + totalChapters + ")", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (totalChapters <= 0) {
                        Toast.makeText(dialog.getContext(), "请先创建或选择小说", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The same MainActivity check gates the cap above, so the count is generated only
                // after it has passed that check.
                if (dialog.isAdded() && (dialog.getActivity() instanceof MainActivity)) {
                    MainActivity activity = (MainActivity) dialog.getActivity();
                    activity.autoContinue = false;
                    activity.generateChapters(i);
                    dialog.dismiss();
                }
                return;
        }
    }
}
