/*
 * Handles two ConfigBottomSheet buttons by action code. Action 0 shows a single-button tutorial
 * dialog describing the three creation steps. Any other value validates the outline chapter count,
 * starts outline generation on MainActivity and closes the sheet. The count checks follow the same
 * order as the chapter branch of GenerateClickListener: empty input, leading zero, parsing, then
 * the novel's chapter total.
 */
package app.backup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.ui2.DialogUtils;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;

public final class HelpClickListener implements View.OnClickListener {
    public final int action;
    public final ConfigBottomSheet dialog;

    public HelpClickListener(ConfigBottomSheet configSheet, int i) {
        this.action = i;
        this.dialog = configSheet;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                Context context = dialog.getContext();
                // The dialog needs a context, so a click on a detached sheet does nothing.
                if (context != null) {
                    DialogUtils.showSingleButton(context, "💡 创作三步走教程", "🚀 创作分为核心三步，请按序操作：\n\n1️⃣ 【基础设定】\n输入或使用「引导创作」生成小说意向。点击「一键生成世界设定」，AI 为您构建完整的世界观、角色及核心主线，这是后续所有创作的基础（必须先行生成）。\n\n2️⃣ 【章节大纲】\n完成设定后，设置想要预设的大纲章数。点击「构建剧情骨架」，AI 将据此规划出细致的章节标题与内容摘要。\n\n3️⃣ 【正文起草】\n有了设定与大纲，点击「开始全自动联想写作」，AI 将结合前文与设定，全自动撰写细腻的高质量正文（支持批量创作）。\n\n✨ 提示：若已有大纲或设定，可直接在对应卡片点击生成。建议循序渐进以获得最佳创作效果。", "开始创作", null, 0);
                }
                return;
            default:
                // Reads the outline-chapter field; spaces around the number are trimmed away
                // first.
                String trim = dialog.outlineChapterInput.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    Toast.makeText(dialog.getContext(), "请输入章节数", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(trim)) {
                    return;
                } else {
                    // Rejects "0", "007" and similar before parsing.
                    if (trim.startsWith("0")) {
                        Toast.makeText(dialog.getContext(), "无效输入：不能以0开头", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int parseInt;
                    try {
                        // Input such as "12a", or a number past int range, fails here and ends
                        // with a toast.
                        parseInt = Integer.parseInt(trim);
                    } catch (NumberFormatException e) {
                        Toast.makeText(dialog.getContext(), "无效输入：请重新输入", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        return;
                    }
                    // The limit prefers currentNovel's total over currentChapterTotalLimit. A total
                    // of 20 refuses 25, and a total of 0 or less asks for a novel first.
                    if (dialog.getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) dialog.getActivity();
                        Novel novel = activity.currentNovel;
                        int totalChapters;
                        if (novel != null) {
                            totalChapters = novel.getTotalChapters();
                        } else {
                            totalChapters = activity.currentChapterTotalLimit;
                        }
                        if (totalChapters > 0 && parseInt > totalChapters) {
                            Toast.makeText(dialog.getContext(), "章节数不能超过总章节数 (" + totalChapters + ")", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (totalChapters <= 0) {
                            Toast.makeText(dialog.getContext(), "请先创建或选择小说", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // If the sheet is no longer attached to a MainActivity, the validated count is
                    // dropped without any message.
                    if (dialog.isAdded() && (dialog.getActivity() instanceof MainActivity)) {
                        MainActivity activity = (MainActivity) dialog.getActivity();
                        activity.autoContinue = false;
                        activity.startOutlineGeneration(parseInt);
                        dialog.dismiss();
                        return;
                    }
                    return;
                }
        }
    }
}
