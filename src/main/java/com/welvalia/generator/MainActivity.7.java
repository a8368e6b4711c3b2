package com.welvalia.generator;

import app.task.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.NovelStorage;
import app.ui2.UserPrefs;
import app.ui.OutlinePlanCallback;
import com.welvalia.generator.model.Novel;
import java.io.File;

public class MainActivity extends BaseActivity {

    public NovelStorage novelManager;
    public Novel currentNovel;
    public UserPrefs chapterGenerator;
    public String blueprint;

    public boolean autoContinue = false;

    public int selectedIndex = -1;
    public int selectedChapter = -1;

    public final void generateChapters(int numChapters) {
        if (currentNovel == null) {
            DialogUtils.showDangerAlert(this, "⚠️ 未选择小说", "请先在工作台中创建或选择一部小说，才能生成章节内容。\n\n📌 操作提示：\n1. 点击工作台页面顶部的菜单按钮\n2. 选择或创建一部小说", "知道了", null);
            return;
        }

        if (blueprint == null || blueprint.isEmpty()) {
            blueprint = novelManager.readSettings();
            // Only null stops here; an empty stored setting is accepted.
            if (blueprint == null) {
                showToast("请先生成小说基础设定");
                return;
            }
        }
        if(numChapters <= 0){
            showToast("章节数量必须大于0");
            return;
        }

        // Highest chapter number among the content files already written
        int existingMax = 0;
        Novel storedNovel = novelManager.activeNovel;
        File contentDir;
        File[] files;
        // A missing or unlistable content directory leaves existingMax at 0, so generation starts
        // from chapter 1.
        if (storedNovel != null && (contentDir = new File(storedNovel.getContentDirPath())).exists()
                && (files = contentDir.listFiles()) != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    try {
                        String numberText;
                        // Range files named like "3-7章内容.txt" count by their end number, so that
                        // one gives 7; single files like "第12章...txt" give 12.
                        if (name.matches("\\d+-\\d+章内容\\.txt")) {
                            String[] range = name.replace("章内容.txt", "").split("-");
                            if (range.length != 2) {
                                continue;
                            }
                            numberText = range[1];
                        } else {
                            if (!name.matches("第\\d+章.*\\.txt")) {
                                continue;
                            }
                            numberText = name.replaceAll("第(\\d+)章.*", "$1");
                        }
                        // A digit run too long for an int fails to parse and the file is skipped
                        // by the catch below.
                        existingMax = Math.max(existingMax, Integer.parseInt(numberText));
                    } catch (Exception e) {
                        // skip files whose chapter number cannot be parsed
                    }
                }
            }
        }

        int totalOutline = NovelStorage.getOutlineChapterCount(this.currentNovel);
        currentNovel.setMaxChapter(totalOutline);
        int startChapterNum = existingMax + 1;
        // For example, existingMax 5 and numChapters 3 give chapters 6 to 8.
        int endChapterNum = startChapterNum + numChapters - 1;

        // A request past the outline is rejected whole rather than trimmed; remaining <= 0 means
        // every outlined chapter already has content.
        if (endChapterNum > totalOutline) {
            int remaining = totalOutline - existingMax;
            if (remaining <= 0) {
                showToast("⚠️ 没有可用的章节大纲，请先生成章节大纲！");
            } else {
                showToast("请继续生成章节大纲, 超出了现有大纲范围");
            }
            return;
        }

        // Auto-continue skips the cleanup, the recount and the confirmation dialog.
        if(autoContinue){
            generateRange(startChapterNum, endChapterNum);
            return;
        }

        Novel activeNovel = novelManager.activeNovel;
        if (activeNovel != null) {
            NovelStorage.cleanOldFiles(activeNovel);
        }

        novelManager.countChapters();

        String confirmMessage = String.format(
            "📝 生成信息确认\n\n" +
            "🎯 将要生成：\n" +
            "  · 章节范围：第 %d-%d 章\n" +
            "  · 生成数量：%d 个章节\n\n" +
            "❓ 确认开始生成吗？",
            startChapterNum, endChapterNum, numChapters
        );
        DialogUtils.showConfirm(this, "✅ 确认生成章节内容", confirmMessage,
            "开始生成", "取消",
            new OutlinePlanCallback(this, startChapterNum, endChapterNum, 0));
    }

    }
