package com.welvalia.generator;
import android.os.Handler;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.model.ChapterOutline;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import app.backup.BackupIo;
import app.files.ChapterFileNames;
import app.launch.Launcher;
import app.task.BaseActivity;
import app.ui.ActivityErrorRunnable;
import app.ui.MainActivityRunnable;
import app.ui.WorldSettingsRunnable;
import app.ui.MainServiceConnection;
import app.ui.MainUiUpdater;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui2.DialogUtils;
import app.ui2.OutlineLoader;
import app.ui2.BatteryOptimizationAction;
import app.ui2.QuotaErrorHelper;
import app.ui2.ClientState;
import app.ui2.NovelStorage;
import app.ui2.UserPrefs;

/**
 * Main screen that drives novel generation in three stages (settings, chapter outlines, chapter
 * content) and reacts to the service's progress, completion and error callbacks.
 */
public class MainActivity extends BaseActivity {
    public static boolean DEBUG_MODE;

    public ArrayList<Novel> novelList;
    public Novel currentNovel;
    public NovelStorage novelManager;
    public String blueprint;           // 小说基础设定

    // 自定义要求
    public String customRequirements;

    // Service相关
    public NovelGenerationService generationService;
    public MainServiceConnection serviceConnection;
    public Launcher launcher;

    // UI状态
    public boolean busy = false;
    /**
     * Holds every streamed fragment of the current run; it is emptied at the end of onComplete and
     * on non-toast errors, so a toast error keeps the text gathered so far.
     */
    public StringBuilder outputBuffer = new StringBuilder();
    public Handler handler;

    // 当前选中的内容
    public int contentStart = -1;      // 生成范围起始章
    public int contentEnd = -1;        // 生成范围结束章

    // ViewPager2和BottomNavigationView
    public ViewPager2 viewPager;
    public BottomNavigationView bottomNavigation;

    public UserPrefs chapterGenerator;

    public boolean autoContinue = false;  // 是否自动继续生成

    public NovelGenre currentGenre; // 当前生成的类型
    public String lastMessage; // 故事概述

    public int chapterCount = 0;  // 总章数
    public ClientState outlineStore; // ClientState 实例

    // 批量生成状态跟踪
    public int batchCount = 1;        // 当前批次号
    /**
     * Together with batchStart this sets the single-chapter outline progress: batchStart 1,
     * batchSize 3 and chapter 2 show 2/3.
     */
    public int batchSize = 3;         // 本次生成结束章号
    public int batchStart = 1;        // 本次生成起始章号
    public int groupStart = -1;       // 当前正在生成的组起始章(用于组范围提示)
    /**
     * Stays -1 unless a grouped outline run is active; together with groupStart it decides whether
     * a finished outline batch schedules the next group.
     */
    public int selectedIndex = -1;    // 当前正在生成的组结束章(用于组范围提示)

    // StateListener实现
    public final NovelGenerationService.StateListener generationListener = new NovelGenerationService.StateListener() {
        // Runs on every streamed fragment; appendOutput always gets the whole buffer, not just the
        // new piece.
        @Override
        public void onProgress(int retryCount, String msg) {
            outputBuffer.append(msg);
            appendOutput(outputBuffer.toString());

            // 根据当前状态显示不同的进度信息
            String progressText;
            if (generationService != null) {
                // statusCode 1, 2 and 3 are the settings, outline and content stages; any other
                // value falls back to the plain word count.
                switch (generationService.statusCode) {
                    case 1: // 生成小说设定
                        progressText = String.format("正在生成小说基础设定...\n\n已生成总字数：%,d 字",
                                retryCount);
                        break;
                    case 2: // 生成大纲
                        int firstChapter = generationService.firstChapter;
                        int max = generationService.maxChapter;
                        // The service's runCounter plus the current fragment count gives the
                        // running total for the whole outline run.
                        int totalChars = generationService.runCounter + retryCount;
                        int groupStartPos = generationService.pendingCount;
                        int groupEndPos = generationService.errorCount;
                        
                        // 优先显示组范围
                        if (firstChapter > 0 && max > 0) {
                            int totalChapters = max - firstChapter + 1;
                            // 检查是否有组范围信息
                            if (groupStartPos > 0 && groupEndPos > 0 && (groupStartPos != firstChapter || groupEndPos != max)) {
                                // 显示组范围
                                int groupTotal = groupEndPos - groupStartPos + 1;
                                // Counts from the group start to the current maxChapter, so group
                                // 1-30 with maxChapter 10 shows 10/30.
                                int groupCurrent = max - groupStartPos + 1;
                                progressText = String.format("正在生成第 %d 章大纲，总范围：%d-%d章\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d 字", 
                                    firstChapter, groupStartPos, groupEndPos, groupCurrent, groupTotal, totalChars);
                            } else {
                                // 显示总范围
                                progressText = String.format("正在生成第 %d 章大纲...\n\n🎯 进度：生成中/%d章\n📊 已生成总字数：%,d", 
                                    firstChapter, totalChapters, totalChars);
                            }
                        } else {
                            progressText = String.format("正在生成章节大纲...\n\n📊 已生成总字数：%,d", retryCount);
                        }
                        break;
                    case 3: // 生成内容
                        int contentCurrent = generationService.currentChapter;
                        int contentFirst = generationService.firstChapter;
                        int contentLast = generationService.maxChapter;
                        int contentTotal = generationService.runCounter + retryCount;
                        int contentGroupStart = generationService.pendingCount;
                        int contentGroupEnd = generationService.errorCount;

                        // 优先显示组范围
                        if (contentFirst > 0 && contentLast > 0 && contentCurrent > 0) {
                            // 检查是否有组范围信息
                            if (contentGroupStart > 0 && contentGroupEnd > 0 && (contentGroupStart != contentFirst || contentGroupEnd != contentLast)) {
                                // 显示组范围
                                int contentGroupTotal = contentGroupEnd - contentGroupStart + 1;
                                // Position inside the group, so chapter 12 in group 11-20 shows
                                // 2/10.
                                int contentGroupCurrent = contentCurrent - contentGroupStart + 1;
                                progressText = String.format("正在生成第 %d 章内容，总范围：%d-%d章\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                                    contentCurrent, contentGroupStart, contentGroupEnd, contentGroupCurrent, contentGroupTotal, contentTotal);
                            } else {
                                // 显示总范围
                                int contentTotalChapters = contentLast - contentFirst + 1;
                                // Position inside the whole range, so chapter 5 in range 3-8 shows
                                // 3/6.
                                int contentCurrentChapter = contentCurrent - contentFirst + 1;
                                progressText = String.format("正在生成第 %d 章内容...\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                                    contentCurrent, contentCurrentChapter, contentTotalChapters, contentTotal);
                            }
                        } else {
                            progressText = String.format("正在生成章节内容...\n\n📊 已生成总字数：%,d", contentTotal);
                        }
                        break;
                    default:
                        progressText = String.format("生成中...\n\n📊 已生成总字数：%,d", retryCount);
                        break;
                }
            } else {
                progressText = String.format("生成中...\n\n📊 已生成总字数：%,d", retryCount);
            }
            showProgress(progressText);
        }

        @Override
        public void onComplete(int mode, String fullReply) {
            // The busy state is cleared first; the auto-continue and next-chapter paths below set
            // it again before starting more work.
            setGenerating(false);

            if (mode == 1) {
                // 生成小说设定
                blueprint = fullReply;
                // 保存文件
                boolean saved = false;
                // Saving is skipped with no novel selected or no reply, and the "save failed"
                // message is shown instead.
                if (novelManager.currentNovel != null && fullReply != null) {
                    try {
                        File settingFile = new File(novelManager.currentNovel.getNovelPath());
                        if (!settingFile.exists()) {
                            settingFile.mkdirs();
                        }
                        File file = new File(novelManager.currentNovel.getSettingFilePath());
                        NovelStorage.writeText(file, fullReply);
                        saved = true;
                    } catch (IOException e) {
                        // 文件保存失败，saved 保持为 false
                    }
                }
            
                if (!saved) {
                    showProgress("生成完成，但保存失败");
                    showToast("保存失败，请检查权限");
                } else {
                    // 根据用户输入的章节范围保存总章数
                    if (chapterCount > 0) {
                        NovelStorage.writeTotalChapters(currentNovel, chapterCount);
                    }

                    // 提取小说标题
                    String extractedTitle = null;
                    if (fullReply != null && !fullReply.isEmpty()) {
                        String marker = "【小说标题】";
                        // The bracketed marker is tried first; the fallbacks below are tried in
                        // list order, longest first, so "**小说标题**" wins over the bare "小说标题" it
                        // contains and its length skips the asterisks.
                        int markerIndex = fullReply.indexOf("【小说标题】");
                        if (markerIndex == -1) {
                            String[] markers = {"**小说标题**", "## 小说标题", "### 小说标题", "小说标题", "书名",
                                    "Title"};
                            for (String candidateMarker : markers) {
                                int candidateIndex = fullReply.indexOf(candidateMarker);
                                if (candidateIndex != -1) {
                                    marker = candidateMarker;
                                    markerIndex = candidateIndex;
                                    break;
                                }
                            }
                        }
                        if (markerIndex != -1) {
                            // Reading starts right after whichever marker matched, so its length
                            // must match the marker actually found.
                            int sectionStart = marker.length() + markerIndex;
                            // 标题段落到下一个【或下一个标题为止
                            int sectionEnd = fullReply.indexOf("【", sectionStart);
                            int headingIndex = fullReply.indexOf("\n#", sectionStart);
                            // The title section ends at the next 【 or the next line starting with
                            // #, whichever comes first, or at the end of the reply if neither
                            // exists.
                            if (headingIndex != -1 && (sectionEnd == -1 || headingIndex < sectionEnd)) {
                                sectionEnd = headingIndex;
                            }
                            String[] sectionLines = fullReply.substring(sectionStart,
                                    sectionEnd == -1 ? fullReply.length() : sectionEnd).split("\n");
                            for (String sectionLine : sectionLines) {
                                String trimmed = sectionLine.trim();
                                // Blank lines, rule lines made only of -, =, * or _, and code
                                // fences are skipped; the first remaining line that gives a usable
                                // title is taken.
                                if (!trimmed.isEmpty() && !trimmed.matches("^[\\-=*_\\s]+$") && !trimmed.startsWith("```")) {
                                    // Strips markdown emphasis, list bullets, "1." or "1、"
                                    // numbering, a leading 标题/书名/Name label, quotes and brackets,
                                    // in that order.
                                    String candidate = trimmed.replace("**", "").replace("__", "").replaceAll("^[-*+]\\s*", "")
                                            .replaceAll("^[0-9]+[.\\、]\\s*", "")
                                            .replaceAll("^(标题|书名|Name)[:：\\s]*", "")
                                            .replaceAll("[《》<>\"'“”‘’\\[\\]【】(){}]", "")
                                            .replaceAll("^[：:\\s]+", "").trim();
                                    // Candidates of 50 characters or more are treated as prose
                                    // rather than a title, and the next line is tried.
                                    if (!candidate.isEmpty() && candidate.length() < 50) {
                                        extractedTitle = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    boolean renamed = false;
                    String uniqueName = null;

                    if (extractedTitle != null && !extractedTitle.trim().isEmpty()) {
                        // 清理标题，去除特殊字符
                        String cleanTitle = extractedTitle.replaceAll("[\\n\\r\\t]", "").trim();
                        // Characters not allowed in file names are turned into underscores, so
                        // "A/B" becomes "A_B".
                        cleanTitle = cleanTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

                        // No rename is attempted when the cleaned title already equals the current
                        // name.
                        if (!cleanTitle.equals(currentNovel.getNovelName())) {
                            uniqueName = cleanTitle;

                            File oldFolder = new File(currentNovel.getNovelPath());
                            File parentFolder = oldFolder.getParentFile();

                            if (parentFolder != null && novelManager != null) {
                                // 生成唯一名称（处理重复）
                                String sanitizedName = NovelStorage.sanitizeFileName(uniqueName);
                                // An empty sanitized name falls back to a time-based name so the
                                // folder still gets a non-empty name.
                                if (sanitizedName == null || sanitizedName.isEmpty()) {
                                    sanitizedName = "Novel_" + System.currentTimeMillis();
                                }
                                File checkFolder = new File(novelManager.baseDir, sanitizedName);
                                int counter = 1;
                                String finalSanitizedName = sanitizedName;
                                // Adds _1, _2 and so on until no folder of that name exists, so a
                                // second "X" becomes "X_1" and a third "X_2".
                                while (checkFolder.exists()) {
                                    finalSanitizedName = sanitizedName + "_" + counter;
                                    checkFolder = new File(novelManager.baseDir, finalSanitizedName);
                                    counter++;
                                }
                                if (!finalSanitizedName.equals(uniqueName)) {
                                    uniqueName = finalSanitizedName;
                                }
                            }

                            // renamed stays false when no title was found or the title was
                            // unchanged; only a true result leads to the switch and toast below.
                            renamed = novelManager.renameNovel(currentNovel, uniqueName);
                        }
                    }

                    // 保存自定义要求到配置文件
                    if (customRequirements != null && !customRequirements.trim().isEmpty()) {
                        Novel novel = currentNovel;
                        String requirements = customRequirements;
                        if (novel != null && requirements != null) {
                            try {
                                File configFile = new File(novel.getNovelPath(), "novel_config.txt");
                                String existingConfig = "";
                                if (configFile.exists()) {
                                    existingConfig = NovelStorage.readFile(configFile);
                                }
                                // 保留原有配置，替换旧的自定义要求段落
                                StringBuilder builder = new StringBuilder();
                                if (existingConfig != null && !existingConfig.isEmpty()) {
                                    String[] configLines = existingConfig.split("\\n");
                                    boolean inRequirements = false;
                                    for (String configLine : configLines) {
                                        // The block runs from "customRequirements=" to
                                        // "customRequirementsEnd"; if the end line is missing,
                                        // every line after the start is dropped.
                                        if (configLine.startsWith("customRequirements=")) {
                                            inRequirements = true;
                                        } else if (inRequirements && configLine.startsWith("customRequirementsEnd")) {
                                            inRequirements = false;
                                        } else if (!inRequirements && !configLine.trim().isEmpty()) {
                                            builder.append(configLine);
                                            builder.append("\n");
                                        }
                                    }
                                }
                                // The new block always goes at the end; trim removes the final
                                // newline.
                                NovelStorage.writeText(configFile,
                                        builder.append("customRequirements=\n").append(requirements).append("\n")
                                        .append("customRequirementsEnd\n").toString().trim());
                            } catch (IOException e) {
                                // 无法保存配置文件
                            }
                        }
                    }

                    // 保存故事概述
                    if (lastMessage != null && !lastMessage.trim().isEmpty()) {
                        String overview = lastMessage;
                        if (novelManager.currentNovel != null && overview != null) {
                            try {
                                File novelDir = new File(novelManager.currentNovel.getNovelPath());
                                if (!novelDir.exists()) {
                                    novelDir.mkdirs();
                                }
                                NovelStorage.writeText(new File(novelManager.currentNovel.getStoryOverviewFilePath()), overview);
                            } catch (IOException e) {
                                // 无法保存故事概述
                            }
                        }
                    }

                    showProgress(String.format("✅ 小说基础设定生成完成并已保存！\n📊 共 %,d 字", BackupIo.countWords(fullReply)));
                    showToast("设定已保存到: " + currentNovel.getNovelName());

                    // 重新加载小说列表
                    reloadNovels();

                    // 如果重命名成功，切换到重命名后的小说
                    if (renamed) {
                        // Looks for the reloaded list entry whose path equals currentNovel's path
                        // and switches to that entry without a prompt.
                        String renamedNovelPath = currentNovel.getNovelPath();

                        if (renamedNovelPath != null && novelList != null) {
                            for (Novel novel : novelList) {
                                if (novel.getNovelPath().equals(renamedNovelPath)) {
                                    switchNovel(novel, true);  // 静默切换小说
                                    break;
                                }
                            }
                        }

                        // 显示重命名成功提示
                        showToast("🎉 小说已重命名为《" + uniqueName + "》！");
                    }

                    // 如果是托管模式，继续生成下一步
                    if (autoContinue) {
                        // Keeps the UI busy during the one-second delay before the next stage
                        // starts.
                        setGenerating(true);
                        handler.postDelayed(new MainUiUpdater(MainActivity.this, 3), 1000L);
                    } else {
                        handler.postDelayed(new WorldSettingsRunnable(MainActivity.this, 1), 500L);
                    }
                }
            } else if (mode == 2) {
                // 生成大纲
                ArrayList<ChapterOutline> chapters = new ArrayList<>();
                int firstChapter;
                int lastChapter = 0;

                // 从 generationService 获取范围信息
                if (generationService != null) {
                    firstChapter = generationService.firstChapter;
                    lastChapter = generationService.maxChapter;
                } else {
                    firstChapter = 0;
                }

                if (fullReply != null && !fullReply.isEmpty()) {
                    String[] lines = fullReply.split("\n");
                    
                    for (String line : lines) {
                        line = line.trim();
                        
                        // Standard pass: allows spaces in "第 3 章"; a line that fails to parse,
                        // including a number too large for int, is skipped.
                        if (line.matches(".*第\\s*\\d+\\s*章.*")) {
                            try {
                                // 提取章节数字
                                Matcher matcher = Pattern.compile("第\\s*(\\d+)\\s*章").matcher(line);
                                
                                if (matcher.find()) {
                                    int chNum = Integer.parseInt(matcher.group(1).trim());
                                    
                                    String title;
                                    
                                    // 尝试提取《》中的标题
                                    int bookQuoteStart = line.indexOf("《");
                                    int bookQuoteEnd = line.indexOf("》");
                                    // Book quotes count only when they are not the first character
                                    // and close after they open; Chinese double quotes follow the
                                    // same rule.
                                    if (bookQuoteStart > 0 && bookQuoteEnd > bookQuoteStart) {
                                        title = line.substring(bookQuoteStart + 1, bookQuoteEnd).trim();
                                    } else {
                                        // 如果没有书名号，使用中文双引号
                                        int quoteStart = line.indexOf("\u201c");
                                        int quoteEnd = line.indexOf("\u201d");
                                        if (quoteStart <= 0 || quoteEnd <= quoteStart) {
                                            // 如果还没有，使用英文双引号
                                            quoteStart = line.indexOf("\"");
                                            // For ASCII quotes the first and last quote are used,
                                            // so a title with inner quotes is kept whole.
                                            quoteEnd = line.lastIndexOf("\"");
                                            if (quoteStart < 0 || quoteEnd <= quoteStart) {
                                                title = "";
                                            } else {
                                                title = line.substring(quoteStart + 1, quoteEnd).trim();
                                            }
                                        } else {
                                            title = line.substring(quoteStart + 1, quoteEnd).trim();
                                        }
                                    }
                                    
                                    // 没有引号时，移除章节前缀并截取分隔符之前的部分
                                    if (title.isEmpty()) {
                                        title = line.replaceAll(".*第\\s*\\d+\\s*章[：:\\-\\s]*", "").trim();
                                        if (title.contains("：")) {
                                            String[] parts = title.split("：");
                                            title = parts[0].trim();
                                        } else if (title.contains(":")) {
                                            String[] parts = title.split(":");
                                            title = parts[0].trim();
                                        } else if (title.contains(" - ")) {
                                            String[] parts = title.split(" - ");
                                            title = parts[0].trim();
                                        } else if (title.contains("——")) {
                                            String[] parts = title.split("——");
                                            title = parts[0].trim();
                                        }
                                    }
                                    
                                    // 创建大纲
                                    ChapterOutline outline = new ChapterOutline();
                                    outline.setChapterNumber(chNum);
                                    outline.setChapterTitle(title);
                                    chapters.add(outline);
                                }
                            } catch (Exception e) {
                                // 解析异常，继续处理下一行
                            }
                        }
                    }
                    
                    // 如果标准模式未找到，尝试宽松模式
                    if (chapters.isEmpty()) {
                        for (String line : lines) {
                            line = line.trim();
                            
                            if (line.matches("第\\d+章.*")) {
                                try {
                                    int startIdx = line.indexOf("第") + 1;
                                    int endIdx = line.indexOf("章");
                                    
                                    if (startIdx > 0 && endIdx > startIdx) {
                                        String numberStr = line.substring(startIdx, endIdx).trim();
                                        int chNum = Integer.parseInt(numberStr);
                                        
                                        String title = line.substring(endIdx + 1).trim()
                                                .replaceAll("^[：:\\-《》“”\"\\s]*", "")
                                                .trim()
                                                .replaceAll("[《》“”\"\\s]*$", "")
                                                .trim();
                                        
                                        ChapterOutline outline = new ChapterOutline();
                                        outline.setChapterNumber(chNum);
                                        outline.setChapterTitle(title);
                                        chapters.add(outline);
                                    }
                                } catch (Exception e) {
                                    // 解析异常，继续处理下一行
                                }
                            }
                        }
                    }
                }

                if (chapters.isEmpty()) {
                    showProgress("大纲解析失败");
                    showToast("大纲格式错误");
                    setGenerating(false);
                } else {
                    // The first and last parsed entries give the range, in the order they appear
                    // in the reply; they are not sorted.
                    int minChapter = chapters.get(0).getChapterNumber();
                    int maxChapter = chapters.get(chapters.size() - 1).getChapterNumber();

                    // 优先使用 generationService 的范围
                    if (firstChapter > 0) {
                        // The service range takes priority: the start is replaced, and the end is
                        // capped by the smaller value, so service 1-10 with a reply ending at 8
                        // saves 1-8.
                        minChapter = firstChapter;
                    }
                    if (lastChapter > 0) {
                        maxChapter = maxChapter > 0 ? Math.min(lastChapter, maxChapter) : lastChapter;
                    }

                    // 检查是否是单章模式（firstChapter == lastChapter）
                    boolean isSingleChapter = (firstChapter > 0 && firstChapter == lastChapter);

                    if (isSingleChapter) {
                        // Only the first parsed title is used, since the reply covers one chapter.
                        String currentChapterTitle = chapters.isEmpty() ? "" : chapters.get(0).getChapterTitle();
                        String singleChapterXml = formatChapterOutline(firstChapter, fullReply, currentChapterTitle, false);
                        OutlineLoader.OutlineResult buildResult = OutlineLoader.buildOutline(singleChapterXml, currentNovel);

                        if (!buildResult.success) {
                            runOnUiThread(new ActivityErrorRunnable(MainActivity.this, buildResult, 0));
                        } else if (novelManager.saveOutline(firstChapter, firstChapter, buildResult.outline, currentChapterTitle)) {
                            int groupTotal = batchSize - batchStart + 1;
                            int groupCurrent = firstChapter - batchStart + 1;
                            showProgress(String.format("✅ 第%d章大纲已保存\n📝 进度: %d/%d 章", 
                                firstChapter, groupCurrent, groupTotal));
                            // The batch counter advances only after a successful save, just before
                            // the next chapter run starts.
                            batchCount++;
                            generateChapters();
                        } else {
                            runOnUiThread(new MainUiUpdater(MainActivity.this, 2));
                        }
                    } else {
                        String outlineXmlForBatch = formatChapterOutline(-1, fullReply, null, true);
                        OutlineLoader.OutlineResult buildResult = OutlineLoader.buildOutline(outlineXmlForBatch, currentNovel);

                        // ========== 保存大纲并处理自动继续逻辑 ==========
                        if (!buildResult.success) {
                            runOnUiThread(new ActivityErrorRunnable(MainActivity.this, buildResult, 1));
                        } else if (novelManager.saveOutline(minChapter, maxChapter, buildResult.outline, null)) {
                            // 检查是否还有更多组需要生成
                            if (groupStart != -1 && selectedIndex != -1 && maxChapter < selectedIndex) {
                                // 还有更多组，更新进度显示并继续生成
                                int groupTotal = selectedIndex - groupStart + 1;
                                int groupCurrent = maxChapter - groupStart + 1;
                                showProgress(String.format("✅ 第 %d-%d 章大纲已保存\n📝 继续生成下一组...\n🎯 进度: %d/%d 章", 
                                    minChapter, maxChapter, groupCurrent, groupTotal));
                                handler.postDelayed(new MainActivityRunnable(MainActivity.this, maxChapter + 1, 1), 500L);
                            } else {
                                // 全部组完成，更新最终进度
                                if (groupStart != -1 && selectedIndex != -1) {
                                    int groupTotal = selectedIndex - groupStart + 1;
                                    showProgress(String.format("✅ 第 %d-%d 章大纲生成完成并已保存！\n🎯 总进度: %d/%d 章", 
                                        minChapter, maxChapter, groupTotal, groupTotal));
                                    // Group markers are reset once the last group is saved, so a
                                    // later outline run is reported as a plain range.
                                    groupStart = -1;
                                    selectedIndex = -1;
                                } else {
                                    // 常规大纲生成，显示完成
                                    int outlineCount = maxChapter - minChapter + 1;
                                    showProgress(String.format("✅ 第 %d-%d 章大纲生成完成并已保存！\n🎯 共 %d 章", 
                                        minChapter, maxChapter, outlineCount));
                                }
                                reportNovel();
                                showToast("大纲已保存");
                                setGenerating(false);
                                // 如果自动继续生成，停留在生成界面
                                if (!autoContinue) {
                                    handler.postDelayed(new WorldSettingsRunnable(MainActivity.this, 0), 500L);
                                }
                            }
                        } else {
                            showProgress("生成完成，但保存失败");
                            showToast("保存失败");
                            setGenerating(false);
                            // On a failed save, auto-continue and group tracking are turned off so
                            // no chained run continues from a state that was not saved.
                            autoContinue = false;
                            groupStart = -1;
                            selectedIndex = -1;
                        }
                    }
                }
            } else if (mode == 3) {
                // 生成内容 - 需要保存到文件
                int currentChapter = generationService.currentChapter;

                // 自动从内容中提取章节标题（严格校验，避免提取错误的标题）
                String extractedTitle = "";
                String[] lines = fullReply.split("\n");
                for (String line : lines) {
                    line = line.trim();

                    // 严格校验：必须包含"第X章"或"第 X 章"格式
                    if (line.matches(".*第\\s*" + currentChapter + "\\s*章.*")) {
                        // 提取章节标题，去除前缀和常见干扰字符
                        String candidate = line.replaceAll("^.*第\\s*\\d+\\s*章[\\s:：\\-]*", "")
                                            .replaceAll("[#*《》“”\"（）\u26a0\ufe0f!！]", "")
                                            .replaceAll("标题要求.*", "")  // 移除"标题要求..."提示
                                            .trim();

                        // 检查标题是否有效（不为空且不是占位符文本）
                        if (!candidate.isEmpty() &&
                                !candidate.contains("你的标题") &&
                                !candidate.contains("章节标题")) {
                            extractedTitle = candidate;
                            break;
                        }
                    }
                }

                // 优先使用提取的标题
                String title = extractedTitle;

                // 如果提取的标题为空，尝试从大纲获取
                if (title.isEmpty()) {
                    if (novelManager.currentNovel != null) {
                        File outlineFile = NovelStorage.findChapterFile(new File(novelManager.currentNovel.getOutlineDirPath()), currentChapter);

                        if (outlineFile.exists()) {
                            // 先尝试从文件名提取标题
                            String fileName = outlineFile.getName();
                            String fileNameTitle = "";
                            // Only names like "第12章：标题.txt" give a title; the label and ".txt" are
                            // stripped, leaving "标题".
                            if (fileName.matches("第\\d+章\\s*[:：\\s\\-].*")) {
                                fileNameTitle = fileName.replaceAll("^第\\d+章\\s*[:：\\s\\-]*", "")
                                              .replace(".txt", "").trim();
                            }
                            if (!fileNameTitle.isEmpty()) {
                                title = fileNameTitle;
                            } else {
                                // 文件名没有标题，从文件内容提取
                                try {
                                    String fileContent = NovelStorage.readFile(outlineFile);
                                    if (fileContent != null) {
                                        String[] outlineLines = fileContent.split("\n");
                                        for (String outlineLine : outlineLines) {
                                            outlineLine = outlineLine.trim();
                                            if (outlineLine.matches(".*第\\s*" + currentChapter + "\\s*章.*")) {
                                                title = outlineLine.replaceAll(".*第\\s*\\d+\\s*章[\\s:：\\-]*", "")
                                                                 .replaceAll("[#*《》“”\"]", "")
                                                                 .trim();
                                                break;
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    // 无法读取大纲文件
                                }
                            }
                        }
                    }
                }
                String xmlContent = formatChapterOutline(currentChapter, fullReply, title, false);
                
                // 保存到文件
                boolean saved = false;
                if (novelManager.currentNovel != null && xmlContent != null) {
                    try {
                        File contentDir = new File(novelManager.currentNovel.getContentDirPath());
                        if (!contentDir.exists()) {
                            contentDir.mkdirs();
                        }
                        
                        // The chapter number is passed as both start and end, giving a
                        // single-chapter file name.
                        String contentFileName = ChapterFileNames.contentFileName(
                                title, currentChapter, currentChapter);
                        File contentFile = new File(contentDir, contentFileName);
                        
                        NovelStorage.writeText(contentFile, xmlContent);
                        
                        // 更新最大章节号
                        if (currentChapter > novelManager.currentNovel.getMaxChapter()) {
                            novelManager.currentNovel.setMaxChapter(currentChapter);
                        }
                        saved = true;
                    } catch (IOException e) {
                        // 保存内容文件失败
                    }
                }
                
                if (saved) {
                    int current = currentChapter;
                    // Local copies keep the range after the fields are reset below; the
                    // auto-continue call still needs end.
                    int start = contentStart;
                    int end = contentEnd;
                    
                    // 检查当前生成范围内是否完成（contentStart到contentEnd）
                    if (start != -1 && end != -1 && current < end) {
                        // 范围内还有章节待生成，继续下一章
                        int nextChapter = current + 1;

                        // 更新进度显示
                        int progressCurrent = current - start + 1;
                        int progressTotal = end - start + 1;
                        String progressText = String.format("✅ 第 %d 章内容已保存\n📝 继续生成第 %d 章...\n🎯 进度: %d/%d 章", 
                            current, nextChapter, progressCurrent, progressTotal);
                        showProgress(progressText);
                        
                        // 获取下一章的大纲
                        boolean hasOutline = true;
                        String outline = novelManager.readOutlineContent(nextChapter, nextChapter);
                        if (outline == null || outline.isEmpty()) {
                            // 如果找不到单章大纲，尝试查找分组大纲
                            int outlineGroupStart = ((nextChapter - 1) / 1) * 1 + 1; // 计算所在组的起始章
                            int outlineGroupEnd = outlineGroupStart + 1 - 1; // 组的结束章
                            String groupOutline = novelManager.readOutlineContent(outlineGroupStart, outlineGroupEnd);
                            // Only a null group outline stops here; an empty one goes on to
                            // extraction, which then reports the chapter as missing.
                            if (groupOutline == null) {
                                showToast("请先生成第 " + nextChapter + " 章的大纲");
                                setGenerating(false);
                                hasOutline = false;
                            } else {
                                // 从分组大纲中提取当前章的大纲
                                outline = extractChapterText(nextChapter, groupOutline);
                                if (outline == null || outline.isEmpty()) {
                                    showToast("未找到第 " + nextChapter + " 章的大纲");
                                    setGenerating(false);
                                    hasOutline = false;
                                }
                            }
                        }
                        
                        if (hasOutline) {
                            String previousContext = novelManager.buildPreviousChaptersContext(nextChapter);
                            
                            // Falls back to 0 total chapters when no novel is loaded.
                            int totalChapterNum = currentNovel != null ? currentNovel.getTotalChapters() : 0;
                            
                            // The busy state is set again before the service call, since it was
                            // cleared at the top of onComplete.
                            setGenerating(true);
                            generationService.generateChapter(nextChapter, totalChapterNum, blueprint, outline, previousContext);
                        }
                    } else {
                        // 当前范围内已完成
                        setGenerating(false);
                        String completionText = String.format("✅ 第 %d-%d 章内容全部生成完成！\n🎯 共完成 %d 章", 
                            start, current, current - start + 1);
                        showProgress(completionText);
                        showToast("内容全部生成完成");
                        
                        // 清理临时变量
                        contentStart = -1;
                        contentEnd = -1;
                        
                        reportNovel();
                        
                        // 自动继续生成
                        if (autoContinue) {
                            // The original end chapter is passed on, taken from the local copy
                            // made before the reset.
                            handler.postDelayed(new MainActivityRunnable(MainActivity.this, end, 2), 1000L);
                        }
                    }
                } else {
                    showProgress("生成完成，但保存失败");
                    showToast("保存失败");
                    setGenerating(false);
                    autoContinue = false;  // 保存失败，停止自动继续
                    // 清理临时变量
                    contentStart = -1;
                    contentEnd = -1;
                }
            }
            // Runs after every mode, including failed saves, so the next run starts with an empty
            // buffer.
            outputBuffer.setLength(0);
            refreshNavigation();
        }

        // Error code -1 only shows a toast and leaves the busy state and buffer as they are; any
        // other code ends the run.
        @Override
        public void onError(int errorCode, String errorMsg) {
            if (errorCode == -1) {
                // Toast消息
                showToast(errorMsg);
            } else {
                // 生成错误
                setGenerating(false);

                // 检查配额是否已用完
                boolean isQuotaExceeded = QuotaErrorHelper.isQuotaExceeded(MainActivity.this, errorMsg);

                // Quota errors are checked first and show only a progress note, with no toast or
                // dialog.
                if (isQuotaExceeded) {
                    // 配额已用完，只显示进度提示
                    showProgress("配额已用完，请开通会员");
                } else {
                    // 其他错误（非配额问题）
                    if (errorMsg != null && errorMsg.contains("connection abort")) {
                        // 后台连接中断错误，提供系统优化建议
                        showProgress("后台连接中断，请优化设置");
                        DialogUtils.showConfirm(
                                MainActivity.this,
                                "🚀 后台运行优化",
                                "为了保证在切换到其他应用时，AI创作不会因为系统省电策略而中断，建议您将本应用设为“不限制”后台运行。\n\n操作步骤：\n1. 点击下方按钮跳转\n2. 找到本应用\n3. 选择“不优化”或“无限制”",
                                "去设置",
                                "暂不设置",
                                new BatteryOptimizationAction(MainActivity.this, 0)
                        );
                    } else {
                        // 其他错误，显示错误消息
                        showProgress("生成出错,请重试");
                        showToast("生成失败: " + errorMsg);
                    }
                }

                outputBuffer.setLength(0);
            }
        }
    };

}
