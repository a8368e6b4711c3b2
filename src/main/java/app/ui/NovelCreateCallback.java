/*
 * Handles the total-chapter count typed into the create-novel dialog. It validates the text first.
 * On success it creates a timestamp-named novel through the activity's novel manager and stores
 * the count and genre. It then makes that novel current in both the activity and the manager,
 * shows progress and starts generation with the stored description.
 */
package app.ui;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;

import app.ui2.DialogUtils;

public final class NovelCreateCallback implements DialogUtils.InputCallback {
    public final MainActivity activity;
    public final Runnable afterCreate;
    public final NovelGenre genre;
    public final String description;

    public NovelCreateCallback(MainActivity activity, Runnable afterCreate, NovelGenre genre, String description) {
        this.activity = activity;
        this.afterCreate = afterCreate;
        this.genre = genre;
        this.description = description;
    }

    @Override
    public void onInput(String input) {
        try {
            // 验证输入不能以0开头
            if (input.startsWith("0")) {
                activity.showToast("无效输入：不能以0开头");
                return;
            }

            // 验证数字
            if (input.length() > 5) {
                activity.showToast("总章节数不能超过10000");
                return;
            }
            // Non-numeric text, including a bare sign or an empty string, throws
            // NumberFormatException and ends in the toast at the bottom; "-5" parses and is
            // rejected by the next check.
            int totalChapters = Integer.parseInt(input);
            if (totalChapters <= 0) {
                activity.showToast("总章节数必须大于0");
                return;
            }
            if (totalChapters > 10000) {
                activity.showToast("总章节数不能超过10000");
                return;
            }
            if (!(totalChapters > 0 && totalChapters % 1 == 0)) {
                activity.showToast("总章节数必须是1的倍数");
                return;
            }

            if (afterCreate != null) {
                activity.runOnUiThread(afterCreate);
            }

            // 创建临时目录
            String novelName = "Novel_" + System.currentTimeMillis();
            Novel temp = activity.novelManager.createNovel(novelName);

            if (temp != null) {
                // 保存总章节数
                activity.novelManager.writeTotalChapters(temp, totalChapters);
                
                // 保存类型
                activity.novelManager.writeGenre(temp, genre);
                
                // 设置为当前小说并显示名称
                activity.currentNovel = temp;
                activity.novelManager.currentNovel = temp;
                activity.updateNovelName(temp);

                // 显示创建成功并开始生成
                activity.showProgress(String.format(
                        "📚 已创建新小说临时目录\n类型：%s\n总章节数：%d 章\n等待AI生成标题并重命名...",
                        genre.getDisplayName(), totalChapters));

                // 自动生成小说：传递 totalChapters（实际生成章节数）
                activity.startGeneration(totalChapters, description);
                return;
            } else {
                activity.showToast("❌ 创建小说失败");
            }

        } catch (NumberFormatException e) {
            activity.showToast("请输入有效的数字");
        }
    }
}
