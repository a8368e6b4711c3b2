package com.welvalia.generator;
import android.os.Handler;

import androidx.activity.b_2;
import androidx.activity.h_2;

import app.files.ChapterFileNames;
import app.task.BaseActivity;
import app.text.SettingsParser;
import app.ui.MainActivityCallback;
import app.ui.MainModeCallback;
import app.ui.NewlineJoinOperator;
import app.ui.StringCollector;
import app.ui2.ChapterRecord;
import app.ui2.DialogUtils;
import app.ui2.GenerationForwarder;
import app.ui2.GenerationTask;
import app.ui2.NonEmptyResultCallback;
import app.ui2.NovelStorage;
import app.ui2.PlotPacingBuilder;
import app.ui2.StringCallback;
import app.ui2.TextSimilarity;
import app.ui2.TitleGenerator;
import app.ui2.UserPrefs;
import app.view.HostCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * This is static, so it is shared by every instance of the activity.
     */
    public static boolean debugMode = false;

    
    // UI组件

    public BottomNavigationView bottomNavigation;

    
    // 服务
    public NovelGenerationService generationService;

    public UserPrefs chapterGenerator;
    
    // 数据
    public Novel currentNovel;
    public String blueprint;

    public int batchCount = 1;
    public int batchSize = 3;
    public int batchStart = 1;
    public int selectedIndex = -1;
    public int pendingIndex = -1;
    public int contentEnd = -1;
    public boolean autoContinue = false;
    public StringBuilder outputBuffer = new StringBuilder();

    public Handler handler;

    public HostCallback callback;
    
    // 管理器
    public NovelStorage novelManager;

    /**
     * 提取指定章节的内容
     */
    public static String extractChapterText(int chapterNum, String fullContent) {
        // 查找章节开始
        String chapterStart = "";
        int startPos = -1;
        
        String[] startPatterns = {
            "第" + chapterNum + "章 : ",
            "第" + chapterNum + "章: ",
            "第" + chapterNum + "章 ",
            "#### 第" + chapterNum + "章",
            "**第" + chapterNum + "章"
        };
        
        // Patterns are tried in list order and the first one found anywhere wins, not the earliest
        // position. The spaced colon form comes before the bare trailing-space form because "第N章 "
        // is a prefix of "第N章 : ".
        for (String pattern : startPatterns) {
            startPos = fullContent.indexOf(pattern);
            if (startPos != -1) {
                chapterStart = pattern;
                break;
            }
        }
        
        // Null means no header for this chapter was found. Callers must tell that apart from an
        // empty chapter.
        if (startPos == -1) return null;
        
        // 查找下一章开始
        int nextStartPos = -1;
        
        String[] nextPatterns = {
            "第" + (chapterNum + 1) + "章 : ",
            "第" + (chapterNum + 1) + "章: ",
            "第" + (chapterNum + 1) + "章 ",
            "#### 第" + (chapterNum + 1) + "章",
            "**第" + (chapterNum + 1) + "章"
        };
        
        for (String pattern : nextPatterns) {
            // The search starts just past the matched header, so the header itself cannot end the
            // chapter. The first pattern found in list order wins, which may not be the nearest
            // next header.
            nextStartPos = fullContent.indexOf(pattern, startPos + chapterStart.length());
            if (nextStartPos != -1) {
                break;
            }
        }
        
        // 提取内容
        if (nextStartPos == -1) {
            // The last chapter runs to the end of the text. The result always begins with the
            // matched header.
            return fullContent.substring(startPos);
        } else {
            return fullContent.substring(startPos, nextStartPos);
        }
    }

    public static void showOutlineReadyDialog(MainActivity activity) {
        // 检查Activity状态,避免在已结束的Activity上显示对话框
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        String message = "章节大纲已成功生成！" +
                "接下来，您可以执行第 3 步：开始全自动联想写作，" +
                "AI 将根据大纲为您创作精彩的正文内容（默认生成 3 章）。";

        DialogUtils.showConfirmWithIcon(
            activity,
            "📝 剧情大纲已就绪",
            message,
            "开始自动写作",
            "稍后再说",
            new MainModeCallback(activity, 2),
            null,
            R.drawable.ic_text
        );
    }

    // 格式化大纲内容
    public static String formatChapterOutline(int chapterNum, String content, String title, boolean isEditing) {
        // Null or empty input yields "", never null.
        if (content == null || content.isEmpty()) {
            return "";
        }

        // 过滤指令说明行，并移除 # 和 * 符号
        StringBuilder builder = new StringBuilder();
        String[] rawLines = content.split("\n");
        int lineCount = rawLines.length;

        for(int index = 0; index < lineCount; ++index) {
            String rawLine = rawLines[index];
            String line = rawLine.trim();
            // 跳过包含指令要求的行（标题要求、字数限制、指令说明、输出格式等）
            if (line.contains("标题要求") || line.contains("最多不超过") || line.contains("指令") || line.contains("输出格式") || line.contains("格式模板") || line.contains("示例结束")) {
                continue;
            }

            // Every # and * character is removed, including ones inside body text. The untrimmed
            // line is kept so indentation survives.
            builder.append(rawLine.replaceAll("[#*]", "")).append("\n");
        }

        content = builder.toString().trim();

        // 如果不是编辑模式，添加章节标题
        if (!isEditing && chapterNum > 0) {

            String formattedTitle = "第" + chapterNum + "章 - " + ((title != null && !title.isEmpty()) ? title : "未命名");

            StringBuilder formattedContent = new StringBuilder();
            formattedContent.append(formattedTitle).append("\n\n");

            // 清理原始内容中可能存在的重复标题和无关信息
            String chapNumStr = String.valueOf(chapterNum);
            // 专门匹配第x章... 这种常见的变体
            String titlePattern = "^第\\s*" + chapNumStr + "\\s*章[\\s:：\\-]*.*";

            String[] lines = content.split("\n");
            for (String rawLine : lines) {
                String line = rawLine.trim();

                // 空行只在标题之后的正文部分保留
                if (line.isEmpty()) {
                    // The header plus "\n\n" is title length + 2. A blank line is kept only once
                    // more text follows, so the body never starts with blank lines.
                    if (formattedContent.length() > formattedTitle.length() + 3) {
                        formattedContent.append("\n");
                    }
                    continue;
                }

                // 跳过AI自己可能添加的标题
                if (line.matches(titlePattern) || line.startsWith("第" + chapNumStr + "章") || line.startsWith("【标题】") || line.startsWith("标题：") || line.startsWith("标题:")) {
                    continue;
                }

                formattedContent.append(rawLine).append("\n");
            }

            return formattedContent.toString().trim();
        } else {
            return content;
        }
    }

    /**
     * 开始大纲生成
     */
    public final void startOutlineGeneration(int chapterCount) {
        if (currentNovel == null) {
            DialogUtils.showDangerAlert(
                this,
                "⚠️ 未选择小说",
                "请先在工作台中创建或选择一部小说，才能生成章节大纲。\n\n" +
                "📌 操作提示：\n" +
                "1. 点击工作台页面顶部的菜单按钮\n" +
                "2. 选择或创建一部小说",
                "知道了",
                null
            );
            return;
        }
        if (blueprint == null || blueprint.isEmpty()) {
            // Settings are loaded lazily and cached in blueprint. Only null blocks generation; an
            // empty string read back passes.
            blueprint = novelManager.readSettings();
            if (blueprint == null) {
                showToast("请先生成小说基础设定");
                return;
            }
        }
        
        if (chapterCount <= 0) {
            showToast("章节数量必须大于0");
            return;
        }
        
        // 获取现有最大章节
        int maxChapter = NovelStorage.findMaxChapter(currentNovel);
        currentNovel.setMaxChapter(maxChapter);
        
        // 计算起始章节
        int startChapter = maxChapter + 1;
        int endChapter = startChapter + chapterCount - 1;

        String.format("当前最大章节: %d, 请求生成范围: %d-%d", maxChapter, startChapter, endChapter);
        
        // 如果是自动模式,直接生成
        if (autoContinue) {
            generateOutline(startChapter, endChapter);
            return;
        }

        // 检查连续性：查找第一个缺少大纲的章节
        int missedChapter = -1;
        if (startChapter > 1) {
            NovelStorage storage = novelManager;
            if (storage.currentNovel != null) {
                // Stop at the first chapter below the start that has no outline. Only that chapter
                // is reported in the dialog.
                for (int chapter = 1; chapter < startChapter; chapter++) {
                    boolean hasOutline = false;
                    if (storage.currentNovel != null) {
                        File outlineDir = new File(storage.currentNovel.getOutlineDirPath());
                        File chapterFile = NovelStorage.findChapterFile(outlineDir, chapter);
                        if (chapterFile.exists() && chapterFile.length() > 0L) {
                            chapterFile.getName();
                            hasOutline = true;
                        } else {
                            // 兼容按章节范围命名的大纲文件
                            int rangeStart = (chapter - 1) / 1 * 1 + 1;
                            String rangeFileName = String.format("%d-%d章大纲.txt",
                                    rangeStart, rangeStart + 1 - 1);
                            File rangeFile = new File(outlineDir, rangeFileName);
                            if (rangeFile.exists()) {
                                try {
                                    String text = NovelStorage.readFileText(rangeFile);
                                    if (text != null && !text.isEmpty()) {
                                        String[] markers = {
                                            "第" + chapter + "章 - ",
                                            "第" + chapter + "章 : ",
                                            "第" + chapter + "章: ",
                                            "第" + chapter + "章：",
                                            "第" + chapter + "章 ",
                                            "#### 第" + chapter + "章",
                                            "**第" + chapter + "章"
                                        };
                                        for (String marker : markers) {
                                            if (text.contains(marker)) {
                                                hasOutline = true;
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            }
                        }
                    }
                    if (!hasOutline) {
                        missedChapter = chapter;
                        break;
                    }
                }
            }
        }

        if (missedChapter != -1) {
            DialogUtils.showConfirm(
                this,
                "⚠️ 章节大纲不完整",
                String.format("⚠️ 检测到章节大纲不完整！\n\n" +
                    "📋 缺失情况：\n" +
                    "  · 第 %d 章大纲缺失\n" +
                    "  · 您计划生成：第 %d-%d 章\n\n" +
                    "❓ 是否自动调整生成范围？",
                    missedChapter, startChapter, endChapter),
                "自动修复",
                "取消",
                new MainActivityCallback(this, missedChapter, endChapter, 0)
            );
        } else {
            // 确认生成
            confirmOutlineGeneration(startChapter, endChapter, chapterCount);
        }
    }

    /**
     * 请求章节大纲
     */
    public final void requestChapterOutline() {

        // 构建前文摘要
        String previousContent = "";

        int currentChapter = batchCount;

        int startIndex = currentChapter - 1;
        // Chapter 1, or a novel that is not loaded, gets no previous summary.
        if (novelManager.currentNovel == null || startIndex < 1) {
            previousContent = "";
        } else {
                // 前文摘要策略：获取最近5章的大纲
                int lookback = 5;
                int collected = 0;
                StringBuilder builder = new StringBuilder();
                // 从后往前读
                for (int i = startIndex; i >= 1 && collected < lookback; i--) {
                    File file = NovelStorage.findChapterFile(new File(novelManager.currentNovel.getOutlineDirPath()), i);
                    if (file.exists()) {
                        try {
                            String c = NovelStorage.readFileText(file);
                            if (c != null && !c.trim().isEmpty()) {
                                if (builder.length() > 0) builder.insert(0, "\n\n");
                                builder.insert(0, c.trim());
                                collected++;
                                file.getName();
                            }
                        } catch (IOException e) {
                            file.getName();
                        }
                    }
                }
                previousContent = builder.toString();
        }

        // 目标目录
        File targetDir = new File(currentNovel.getOutlineDirPath());

        // Clear leftover output from an earlier request before starting a new one.
        outputBuffer.setLength(0);

        NovelGenerationService service = generationService;
        NovelGenre genre = currentNovel.getGenre();
        String settings = blueprint;
        int totalChapters = currentNovel.getTotalChapters();

        TitleGenerator.UiTarget outlineCallback = new TitleGenerator.UiTarget() {

                    @Override
                    public void onOutlineGenerated(String content, String title) {
                        // 格式化大纲
                        String format = formatChapterOutline(batchCount, content, title, false);

                        // 就地进行重复检查与防范
                        ArrayList<String> existingOutlines = new ArrayList<>();
                        if (targetDir != null && targetDir.exists() && targetDir.isDirectory()) {
                            // The duplicate check reads only the "outline" subfolder of the target
                            // directory. It uses the first 100 lines of each .txt file, and
                            // unreadable files are skipped.
                            File outlineDir = new File(targetDir, "outline"); // 检查outline子文件夹
                            if (outlineDir.exists() && outlineDir.isDirectory()) {
                                File[] files = outlineDir.listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        if (file.isFile() && file.getName().endsWith(".txt")) {
                                            try {
                                                Files.lines(file.toPath())
                                                        .limit(100) // 大纲读取前100行即可
                                                        .reduce(new NewlineJoinOperator(0))
                                                        .ifPresent(new StringCollector(0, existingOutlines));
                                            } catch (Exception e) {
                                                file.getName();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        boolean isDuplicate = TextSimilarity.isSimilarToAny(format, existingOutlines);

                        if (isDuplicate) {
                            runOnUiThread(new b_2(7, this));
                            return;
                        }
                        // This path stops the batch on a duplicate. A duplicate returns above
                        // without saving and without advancing batchCount.
                        boolean saved = novelManager.saveOutline(batchCount, batchCount, format, title);

                        if (saved) {
                            int currentGenerated = batchCount;
                            // batchSize is used here as the last chapter number of the batch, not
                            // as a count. For example, batchStart 5, batchSize 7 and batchCount 6
                            // give a progress of 2/3.
                            int totalProgress = batchCount - batchStart + 1;
                            int totalTarget = batchSize - batchStart + 1;

                            showProgress(String.format("✅ 第%d章大纲已保存\n📝 进度: %d/%d 章",
                                    currentGenerated, totalProgress, totalTarget));

                            refreshNavigation();

                            // 继续下一个
                            batchCount++;
                            generateChapters();
                        } else {
                            int errorChapter = batchCount;

                            runOnUiThread(new h_2(6, this));
                        }
                    }
                };

        // 查找已存在的章节记录
        HashMap<Integer, ChapterRecord> chapterRecords = ChapterFileNames.loadRecords(targetDir);
        ChapterRecord existingRecord = chapterRecords.get(currentChapter);

        // 如果找到已存在的章节记录，使用已有内容生成大纲
        if (existingRecord != null && !existingRecord.content.isEmpty()) {
            String chapterTitle = existingRecord.title;
            String existingContent = existingRecord.content;

            StringCallback originalCallback = new StringCallback(currentChapter, existingRecord, outlineCallback);

            StringBuilder promptBuilder = new StringBuilder();
            promptBuilder.append("你是一位专业的网文大纲创作专家，擅长创作逻辑清晰、情节紧凑的章节大纲。\n\n");
            promptBuilder.append("【任务】\n为第").append(currentChapter).append("章创作章节大纲。\n\n");
            promptBuilder.append("【章节标题】\n第").append(currentChapter).append("章 ").append(chapterTitle).append("\n\n");
            promptBuilder.append("【剧情规划】\n").append(existingContent).append("\n\n");
            promptBuilder.append("【小说设定】\n").append(settings).append("\n\n");
            if (previousContent != null && !previousContent.isEmpty()) {
                promptBuilder.append("【前文摘要】\n").append(previousContent).append("\n\n");
            }
            promptBuilder.append(PlotPacingBuilder.buildRules(currentChapter, totalChapters, genre));
            // 按设定中的叙事人称约束视角
            if ("第一人称".equals(SettingsParser.parsePerspective(settings))) {
                promptBuilder.append("\n【叙事视角死令】大纲扩写必须完全以‘第一人称（我）’视角展开。严禁使用主角姓名指代主角，必须以‘我’的语气和视点进行描述。\n");
            } else {
                promptBuilder.append("\n【叙事视角死令】大纲扩写必须完全以‘第三人称’视角展开，严禁出现‘我’。\n");
            }
            promptBuilder.append("\n【大纲创作要求】\n根据【剧情规划】扩写，必须遵守上方的【剧情节拍器】红线。逻辑清晰，场景多样，符合笔触。注意在合适的位置添加章节转场，限制章节之间跳跃，确保章节衔接流畅。\n\n");
            promptBuilder.append("【输出格式】\n严格按照以下格式输出：\n\n第").append(currentChapter).append("章 ").append(chapterTitle);
            promptBuilder.append("\n【章节定位】...\n【主要事件】...\n【关键冲突】...\n【角色互动】...\n【剧情推进】...\n【伏笔埋设】...\n\n");
            String prompt = promptBuilder.toString();

            // 使用 NonEmptyResultCallback 包装原始回调
            NonEmptyResultCallback nonEmptyCallback = new NonEmptyResultCallback(originalCallback);

            service.sendPrompt(prompt, new GenerationForwarder(nonEmptyCallback));
        } else {
            // 先生成章节标题，再生成大纲
            GenerationTask task = new GenerationTask(service, genre, settings, currentChapter,
                    totalChapters, previousContent, outlineCallback);
            List<String> existingTitles = new ArrayList<>(ChapterFileNames.loadTitles(targetDir).values());
            TitleGenerator.generateTitle(service, genre, settings, currentChapter, totalChapters,
                    previousContent, existingTitles, targetDir, 3, 0, task);
        }
    }
}
