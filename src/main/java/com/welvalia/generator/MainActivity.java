/*
 * Drives the app's main screen. The user picks or creates a novel, and the screen runs a bound
 * NovelGenerationService through a settings blueprint, chapter outlines and chapter text, saving
 * each reply under the novel's folders through NovelStorage. Prompts are built here and sent with
 * sendPrompt or generateChapter, and replies come back through ServiceListener, which parses and
 * saves them and then starts the next chapter or step. Shared fields carry a run between calls:
 * batchStart, batchCount and batchSize drive the outline loop, contentStart and contentEnd drive
 * content generation, and groupStart and selectedIndex hold a whole outline range. onCreate must
 * run first, because it builds outlineStore, handler, novelManager and the service binding that
 * the other methods read.
 */
package com.welvalia.generator;

import androidx.activity.UiAction2;
import androidx.activity.Helpers;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.UiAction;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.welvalia.generator.api.ApiClient;
import com.welvalia.generator.api.UserApiService;
import com.welvalia.generator.model.ChapterOutline;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import com.welvalia.generator.utils.NameTemplateManager;

import app.ai.DeviceHashSaver;
import app.ai.DeviceRegistrar;
import app.ai.NovelBackupClient;
import app.ai.StatusCallback;
import app.ai.SyncSession;
import app.backup.BackupIo;
import app.backup.ConfigBottomSheet;
import app.backup.GenerateFragment;
import app.backup.NovelTextFragment;
import app.files.ChapterFileNames;
import app.generator.callback.TokenListener;
import app.task.BaseActivity;
import app.task.DispatchRunnable;
import app.ui.ActivityErrorRunnable;
import app.ui.ConfigFetchCallback;
import app.ui.MainActivityCallback;
import app.ui.MainActivityListener;
import app.ui.MainActivityRunnable;
import app.ui.MainModeCallback;
import app.ui.MainPageChangeListener;
import app.ui.MainRunnableTask;
import app.ui.MainServiceConnection;
import app.ui.MainUiUpdater;
import app.ui.NewlineJoinOperator;
import app.ui.NovelCreateCallback;
import app.ui.OutlinePlanCallback;
import app.ui.ResponseHandler;
import app.ui.StringCollector;
import app.ui.TaskRunnable;
import app.ui.UpdateDownloadCallback;
import app.ui.WorldSettingsRunnable;
import app.ui2.BatteryOptimizationAction;
import app.ui2.ChapterOutlineCallback;
import app.ui2.ChapterRecord;
import app.ui2.ClientState;
import app.ui2.DeviceId;
import app.ui2.DialogUtils;
import app.ui2.GenerationServiceCallback;
import app.ui2.GenerationRequest;
import app.ui2.GenerationTask;
import app.ui2.NonEmptyResultCallback;
import app.ui2.NovelStorage;
import app.ui2.NovelTagCatalog;
import app.ui2.OutlineCallback;
import app.ui2.OutlineLoader;
import app.ui2.PlotPacingBuilder;
import app.ui2.QuotaErrorHelper;
import app.ui2.TextSimilarity;
import app.ui2.TitleGenerator;
import app.ui2.UpdateManager;
import app.ui2.UpdateState;
import app.ui2.UserPrefs;
import novellist.MainPagerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;


public class MainActivity extends BaseActivity {
    public static boolean DEBUG_MODE;

    /**
     * Replaced on every reloadNovels call. Switching after a rename and picking the next novel
     * after a removal both look novels up in this list.
     */
    public ArrayList<Novel> novelList;
    /**
     * switchNovel sets this together with novelManager.currentNovel. Storage calls read
     * novelManager's copy, while prompt building and reporting read this one.
     */
    public Novel currentNovel;
    public NovelStorage novelManager;
    /**
     * Reloaded from storage by switchNovel, and by startOutlineGeneration and
     * generateChapters(int) when it is empty. It is overwritten with the full reply as soon as a
     * blueprint run completes, before the file is written.
     */
    public String blueprint;           // 小说基础设定

    // 自定义要求
    public String customRequirements;

    // Service相关
    public NovelGenerationService generationService;
    /**
     * Created in onCreate and handed to bindService. onDestroy unbinds it only when serviceBound
     * records that the bind succeeded.
     */
    public MainServiceConnection serviceConnection;

    // UI状态
    public boolean busy = false;
    public boolean genreSelectionPending;
    /**
     * Collects the streamed text of the current run, and each onProgress shows the whole buffer.
     * onComplete, onError for real errors and every start method clear it, so one run's text does
     * not carry into the next preview.
     */
    public StringBuilder outputBuffer = new StringBuilder();
    /**
     * A main-looper handler created in onCreate. It posts the delayed follow-up steps after a
     * completion and delivers GenerationCallback results to the main thread.
     */
    public Handler handler;

    // 当前选中的内容
    public int contentStart = -1;      // 生成范围起始章
    /**
     * With contentStart, -1 means no content range is active. Mode 3 of onComplete keeps
     * requesting chapters while the chapter just saved is below this value, then resets both
     * fields to -1.
     */
    public int contentEnd = -1;        // 生成范围结束章

    // ViewPager2和BottomNavigationView
    public ViewPager2 viewPager;
    public BottomNavigationView bottomNavigation;

    /**
     * Holds the UserPrefs singleton. switchNovel stores the last selected novel name through it,
     * and reloadNovels reads last_selected_novel from its prefs.
     */
    public UserPrefs chapterGenerator;

    /**
     * When true, completions post a follow-up runnable instead of the usual page change.
     * startOutlineGeneration and generateChapters(int) then also skip their confirmation dialogs.
     * A failed outline or content save turns it off.
     */
    public boolean autoContinue = false;  // 是否自动继续生成

    /**
     * Set by generateOutline(NovelGenre, Map). createNovel skips the genre choice dialog whenever
     * this is non-null.
     */
    public NovelGenre currentGenre; // 当前生成的类型
    /**
     * Set by setStatusText. It is written to the story overview file when a blueprint run
     * completes and saves successfully.
     */
    public String lastMessage; // 故事概述

    /**
     * When positive, it is written as the novel's total chapter count after a blueprint is saved.
     * generateChapters also uses it as the window bound when there is no current novel.
     */
    public int chapterCount = 0;  // 总章数
    /**
     * Created in onCreate. Its context, handler, active flag and session back showToast,
     * showOutput, showProgress and setGenerating.
     */
    public ClientState outlineStore; // ClientState 实例

    // 批量生成状态跟踪
    public int batchCount = 1;        // 当前批次号
    /**
     * Holds the last chapter number of the outline range, not a count. setChapterRange(11, 20)
     * stores 20 here, and the loop ends once batchCount passes it.
     */
    public int batchSize = 3;         // 本次生成结束章号
    /**
     * The first chapter of the outline range. Progress lines count from it, so a range starting at
     * 11 and now at chapter 13 shows 3.
     */
    public int batchStart = 1;        // 本次生成起始章号
    /**
     * Set together with selectedIndex by generateOutline(int, int) to hold the whole requested
     * outline range. A value of -1 in both means no multi-window range is active, and mode 2 of
     * onComplete resets both once the last window is saved.
     */
    public int groupStart = -1;       // 当前正在生成的组起始章(用于组范围提示)
    public int selectedIndex = -1;    // 当前正在生成的组结束章(用于组范围提示)

    public static boolean debugMode = false;

    /**
     * The name library. generateOutline(NovelGenre, Map) draws ten male and ten female names from
     * it for the story-overview prompt.
     */
    public NameTemplateManager callback;
    /**
     * The result of bindService in onCreate. onDestroy unbinds only when this is true and then
     * clears it.
     */
    public boolean serviceBound = false;
    /**
     * The raw user prompt of the last blueprint run, stored by startGeneration after its readiness
     * check passes.
     */
    public String lastRequestText;
    /**
     * The chapterLimit of the last startGeneration call. It is stored before the readiness check,
     * so it changes even when the call returns early.
     */
    public int currentChapterTotalLimit = 0;
    public static boolean isActive;
    public boolean isServiceBound = false;
    public boolean isLooping = false;
    public int pendingIndex = -1;
    public int selectedChapter = -1;
    public String currentText;
    public ClientState clientState;
    public int currentIndex = -1;
    public boolean active = false;

    // StateListener实现
    public final ServiceListener generationListener = new ServiceListener();

    /**
     * Receives the service's state callbacks for the blueprint, outline and content runs. The mode
     * passed to onComplete decides how the reply is parsed and saved and which step is started
     * next.
     */
    public class ServiceListener implements NovelGenerationService.StateListener {
        public final MainActivity activity = MainActivity.this;

        // Runs on every streamed fragment; showOutput always gets the whole buffer, not just the
        // new piece.
        @Override
        public void onProgress(int retryCount, String msg) {
            outputBuffer.append(msg);
            showOutput(outputBuffer.toString());

            // 根据当前状态显示不同的进度信息
            String progressText;
            // The service's statusCode picks the message. Code 1 is the blueprint run that
            // startGeneration sets; codes 2 and 3 read the current range from the service.
            if (generationService != null) {
                switch (generationService.statusCode) {
                    case 1: // 生成小说设定
                        progressText = String.format("正在生成小说基础设定...\n\n已生成总字数：%,d 字",
                                retryCount);
                        break;
                    case 2: // 生成大纲
                        // pendingCount and errorCount carry the whole requested range, copied in
                        // by generateOutline(int, int) and generateChapterContent. firstChapter
                        // and maxChapter are the span the service currently reports.
                        int firstChapter = generationService.firstChapter;
                        int max = generationService.maxChapter;
                        // The first callback argument is shown as this reply's word count.
                        // runCounter from the service is added to it to give the running total
                        // that is displayed.
                        int totalChars = generationService.runCounter + retryCount;
                        int groupStartPos = generationService.pendingCount;
                        int groupEndPos = generationService.errorCount;
                        
                        // 优先显示组范围
                        if (firstChapter > 0 && max > 0) {
                            // A group line is shown only when the whole range differs from the
                            // current span. For example, with a whole range of 1-30 and a span of
                            // 11-20, groupTotal is 30 and groupCurrent is 20 - 1 + 1 = 20, shown
                            // as 20/30.
                            int totalChapters = max - firstChapter + 1;
                            // 检查是否有组范围信息
                            if (groupStartPos > 0 && groupEndPos > 0 && (groupStartPos != firstChapter || groupEndPos != max)) {
                                // 显示组范围
                                int groupTotal = groupEndPos - groupStartPos + 1;
                                int groupCurrent = max - groupStartPos + 1;
                                progressText = String.format("正在生成第 %d 章大纲，总范围：%d-%d章\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d 字", 
                                    firstChapter, groupStartPos, groupEndPos, groupCurrent, groupTotal, totalChars);
                            } else {
                                // 显示总范围
                                progressText = String.format("正在生成第 %d 章大纲...\n\n🎯 进度：生成中/%d章\n📊 已生成总字数：%,d", 
                                    firstChapter, totalChapters, totalChars);
                            }
                        } else {
                            // Without a positive span, only this reply's own count is shown, not
                            // the running total.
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
                                // With a whole range of 5-12 and chapter 7 in progress on a span
                                // of 7-7, the count is 7 - 5 + 1 = 3, shown as 3/8.
                                int contentGroupCurrent = contentCurrent - contentGroupStart + 1;
                                progressText = String.format("正在生成第 %d 章内容，总范围：%d-%d章\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                                    contentCurrent, contentGroupStart, contentGroupEnd, contentGroupCurrent, contentGroupTotal, contentTotal);
                            } else {
                                // 显示总范围
                                int contentTotalChapters = contentLast - contentFirst + 1;
                                // Here the span is the whole range, so progress counts from
                                // contentFirst. A span of 5-8 at chapter 6 shows 2/4.
                                int contentCurrentChapter = contentCurrent - contentFirst + 1;
                                progressText = String.format("正在生成第 %d 章内容...\n\n🎯 进度：%d/%d 章\n📊 已生成总字数：%,d", 
                                    contentCurrent, contentCurrentChapter, contentTotalChapters, contentTotal);
                            }
                        } else {
                            progressText = String.format("正在生成章节内容...\n\n📊 已生成总字数：%,d", contentTotal);
                        }
                        break;
                    default:
                        // Any other status, including the 0 that generateOutline(NovelGenre, Map)
                        // sets, shows only this reply's count.
                        progressText = String.format("生成中...\n\n📊 已生成总字数：%,d", retryCount);
                        break;
                }
            } else {
                // Without a bound service no range is known, so only the reply count is shown.
                progressText = String.format("生成中...\n\n📊 已生成总字数：%,d", retryCount);
            }
            showProgress(progressText);
        }

        /**
         * Handles a finished reply. Mode 1 saves the blueprint and may rename the novel, mode 2
         * parses and saves outlines, and mode 3 saves one chapter's text and starts the next.
         * Generation is marked finished first, and a branch sets it back to true only when it
         * starts another request right away.
         */
        @Override
        public void onComplete(int mode, String fullReply) {
            setGenerating(false);

            if (mode == 1) {
                // 生成小说设定
                blueprint = fullReply;
                // 保存文件
                boolean saved = false;
                // The blueprint stays in memory even when the file write below fails, so later
                // steps in this session can still use it.
                if (novelManager.currentNovel != null && fullReply != null) {
                    try {
                        // The novel folder must exist before the settings file inside it can be
                        // written, which matters for a newly created novel.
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
            
                // On a failed save the run ends here, with no rename, config update, overview or
                // follow-up step.
                if (!saved) {
                    showProgress("生成完成，但保存失败");
                    showToast("保存失败，请检查权限");
                } else {
                    // 根据用户输入的章节范围保存总章数
                    if (chapterCount > 0) {
                        // A zero chapterCount leaves the stored total unchanged.
                        NovelStorage.writeTotalChapters(currentNovel, chapterCount);
                    }

                    // 提取小说标题
                    String extractedTitle = null;
                    if (fullReply != null && !fullReply.isEmpty()) {
                        String marker = "【小说标题】";
                        // The exact 【小说标题】 tag that the blueprint prompt asks for is tried first.
                        // After that, looser markdown and plain markers are tried in list order,
                        // and the first one found wins.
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
                            // The section runs from just after the marker to the next 【 or to the
                            // next line starting with #, whichever comes first. For example,
                            // **小说标题**：《苍穹战神》 yields the line ：《苍穹战神》, which loses its brackets
                            // and then its leading colon to become 苍穹战神.
                            int sectionStart = marker.length() + markerIndex;
                            // 标题段落到下一个【或下一个标题为止
                            int sectionEnd = fullReply.indexOf("【", sectionStart);
                            int headingIndex = fullReply.indexOf("\n#", sectionStart);
                            if (headingIndex != -1 && (sectionEnd == -1 || headingIndex < sectionEnd)) {
                                sectionEnd = headingIndex;
                            }
                            String[] sectionLines = fullReply.substring(sectionStart,
                                    sectionEnd == -1 ? fullReply.length() : sectionEnd).split("\n");
                            for (String sectionLine : sectionLines) {
                                String trimmed = sectionLine.trim();
                                // Blank lines, separator rules such as --- and code fences are
                                // skipped. The first remaining line that cleans to fewer than 50
                                // characters becomes the title; if none does, no rename happens.
                                if (!trimmed.isEmpty() && !trimmed.matches("^[\\-=*_\\s]+$") && !trimmed.startsWith("```")) {
                                    String candidate = trimmed.replace("**", "").replace("__", "").replaceAll("^[-*+]\\s*", "")
                                            .replaceAll("^[0-9]+[.\\、]\\s*", "")
                                            .replaceAll("^(标题|书名|Name)[:：\\s]*", "")
                                            .replaceAll("[《》<>\"'“”‘’\\[\\]【】(){}]", "")
                                            .replaceAll("^[：:\\s]+", "").trim();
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
                        // Characters that are not allowed in file names become underscores, so A/B
                        // becomes A_B, before the result is compared with the current novel name.
                        cleanTitle = cleanTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

                        // A rename is attempted only when the cleaned title differs from the
                        // current name. An identical title keeps renamed false and skips the
                        // switch below.
                        if (!cleanTitle.equals(currentNovel.getNovelName())) {
                            uniqueName = cleanTitle;

                            File oldFolder = new File(currentNovel.getNovelPath());
                            File parentFolder = oldFolder.getParentFile();

                            if (parentFolder != null && novelManager != null) {
                                // 生成唯一名称（处理重复）
                                String sanitizedName = NovelStorage.sanitizeFileName(uniqueName);
                                // An empty sanitized name falls back to a Novel_ name with the
                                // current time in milliseconds.
                                if (sanitizedName == null || sanitizedName.isEmpty()) {
                                    sanitizedName = "Novel_" + System.currentTimeMillis();
                                }
                                // Name clashes get a numeric suffix. If 苍穹战神 and 苍穹战神_1 already
                                // exist under baseDir, the loop tries _1 and then settles on
                                // 苍穹战神_2.
                                File checkFolder = new File(novelManager.baseDir, sanitizedName);
                                int counter = 1;
                                String finalSanitizedName = sanitizedName;
                                while (checkFolder.exists()) {
                                    finalSanitizedName = sanitizedName + "_" + counter;
                                    checkFolder = new File(novelManager.baseDir, finalSanitizedName);
                                    counter++;
                                }
                                // uniqueName becomes the sanitized, possibly suffixed name
                                // whenever that differs from the cleaned title. The toast below
                                // then shows the final folder name.
                                if (!finalSanitizedName.equals(uniqueName)) {
                                    uniqueName = finalSanitizedName;
                                }
                            }

                            // Whether renameNovel succeeds decides if the novel is looked up and
                            // switched to after the reload below.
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
                                    existingConfig = NovelStorage.readFileText(configFile);
                                }
                                // 保留原有配置，替换旧的自定义要求段落
                                StringBuilder builder = new StringBuilder();
                                // The old block, from the customRequirements= line through
                                // customRequirementsEnd, is dropped along with blank lines, and
                                // the new block is appended at the end. For example, a=1,
                                // customRequirements=, old, customRequirementsEnd, b=2 becomes
                                // a=1, b=2 followed by the new block.
                                if (existingConfig != null && !existingConfig.isEmpty()) {
                                    String[] configLines = existingConfig.split("\\n");
                                    boolean inRequirements = false;
                                    for (String configLine : configLines) {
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
                                // trim removes the final newline, so the file ends with the
                                // customRequirementsEnd line.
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
                        // The overview is written only when lastMessage is not blank. A failed
                        // write is ignored and does not stop the rest of the completion.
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
                        // After reloadNovels, the entry whose path equals currentNovel's path is
                        // switched to with clearContent set to true. That shows a toast, refreshes
                        // the file list and returns to page 0.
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
                        // In auto mode, generation is marked active again before the follow-up is
                        // posted one second later, so the prompt stays locked in between.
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
                    // When a service is present, its span overrides the numbers parsed from the
                    // reply below. Without a service both values stay 0, and only the parsed
                    // numbers are used.
                    firstChapter = generationService.firstChapter;
                    lastChapter = generationService.maxChapter;
                } else {
                    firstChapter = 0;
                }

                if (fullReply != null && !fullReply.isEmpty()) {
                    String[] lines = fullReply.split("\n");
                    
                    for (String line : lines) {
                        line = line.trim();
                        
                        // Standard pass: every line containing 第N章, with optional spaces around
                        // the number, produces one entry. Lines that throw while being parsed are
                        // skipped silently.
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
                                    // A 《》 title is used only when 《 is not the first character
                                    // and 》 comes after it; curly quotes follow the same rule.
                                    // Straight quotes may start at index 0 and run to the last
                                    // quote on the line. For example, 第3章《初入宗门》 gives 初入宗门.
                                    if (bookQuoteStart > 0 && bookQuoteEnd > bookQuoteStart) {
                                        title = line.substring(bookQuoteStart + 1, bookQuoteEnd).trim();
                                    } else {
                                        // 如果没有书名号，使用中文双引号
                                        int quoteStart = line.indexOf("\u201c");
                                        int quoteEnd = line.indexOf("\u201d");
                                        if (quoteStart <= 0 || quoteEnd <= quoteStart) {
                                            // 如果还没有，使用英文双引号
                                            quoteStart = line.indexOf("\"");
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
                                        // Without quotes, everything up to 第N章 and its separators
                                        // is cut off. The rest is cut at the first full-width
                                        // colon, else a colon, else ' - ', else ——, so 第12章
                                        // 暗流涌动：潜入 gives 暗流涌动.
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

                // With no parsed entry nothing is saved, and the run ends with a toast.
                if (chapters.isEmpty()) {
                    showProgress("大纲解析失败");
                    showToast("大纲格式错误");
                    setGenerating(false);
                } else {
                    // The bounds come from the first and last entries in reply order, not sorted
                    // order. A service span replaces the start and caps the end, so a span of
                    // 11-20 with entries 11 to 22 saves 11-20.
                    int minChapter = chapters.get(0).getChapterNumber();
                    int maxChapter = chapters.get(chapters.size() - 1).getChapterNumber();

                    // 优先使用 generationService 的范围
                    if (firstChapter > 0) {
                        minChapter = firstChapter;
                    }
                    if (lastChapter > 0) {
                        maxChapter = maxChapter > 0 ? Math.min(lastChapter, maxChapter) : lastChapter;
                    }

                    // 检查是否是单章模式（firstChapter == lastChapter）
                    boolean isSingleChapter = (firstChapter > 0 && firstChapter == lastChapter);

                    if (isSingleChapter) {
                        String currentChapterTitle = chapters.isEmpty() ? "" : chapters.get(0).getChapterTitle();
                        // The single-chapter path formats in non-editing mode, so a 第N章 - title
                        // heading is added using the title of the first parsed entry.
                        String singleChapterXml = formatChapterOutline(firstChapter, fullReply, currentChapterTitle, false);
                        OutlineLoader.OutlineResult buildResult = OutlineLoader.buildOutline(singleChapterXml, currentNovel);

                        if (!buildResult.success) {
                            runOnUiThread(new ActivityErrorRunnable(MainActivity.this, buildResult, 0));
                        } else if (novelManager.saveOutline(firstChapter, firstChapter, buildResult.outline, currentChapterTitle)) {
                            // Progress counts within batchStart..batchSize, so a range of 11-20 at
                            // chapter 13 shows 3/10.
                            int groupTotal = batchSize - batchStart + 1;
                            int groupCurrent = firstChapter - batchStart + 1;
                            showProgress(String.format("✅ 第%d章大纲已保存\n📝 进度: %d/%d 章", 
                                firstChapter, groupCurrent, groupTotal));
                            // Advancing batchCount before calling generateChapters is what moves
                            // the loop on; without it the same chapter would be requested again.
                            batchCount++;
                            generateChapters();
                        } else {
                            runOnUiThread(new MainUiUpdater(MainActivity.this, 2));
                        }
                    } else {
                        // Multi-chapter replies are formatted in editing mode, so only instruction
                        // lines, # and * are removed and no heading is added.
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
                                // With a whole range of 1-30 and chapters 1-10 just saved,
                                // progress shows 10/30, and a runnable for the window starting at
                                // 11 is posted after half a second.
                                int groupCurrent = maxChapter - groupStart + 1;
                                showProgress(String.format("✅ 第 %d-%d 章大纲已保存\n📝 继续生成下一组...\n🎯 进度: %d/%d 章", 
                                    minChapter, maxChapter, groupCurrent, groupTotal));
                                handler.postDelayed(new MainActivityRunnable(MainActivity.this, maxChapter + 1, 1), 500L);
                            } else {
                                // 全部组完成，更新最终进度
                                if (groupStart != -1 && selectedIndex != -1) {
                                    // This is the last window, so both range fields are reset to
                                    // -1 and the next outline run starts without a stale range.
                                    int groupTotal = selectedIndex - groupStart + 1;
                                    showProgress(String.format("✅ 第 %d-%d 章大纲生成完成并已保存！\n🎯 总进度: %d/%d 章", 
                                        minChapter, maxChapter, groupTotal, groupTotal));
                                    groupStart = -1;
                                    selectedIndex = -1;
                                } else {
                                    // 常规大纲生成，显示完成
                                    int outlineCount = maxChapter - minChapter + 1;
                                    showProgress(String.format("✅ 第 %d-%d 章大纲生成完成并已保存！\n🎯 共 %d 章", 
                                        minChapter, maxChapter, outlineCount));
                                }
                                // Sends the current outline and content counts to the server once
                                // the whole range is saved.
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
                            // A failed save stops auto mode and drops the range, so nothing is
                            // started from a partial result.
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
                // Only a line naming this exact chapter counts: for chapter 1, 第 1 章 matches but
                // 第12章 does not. The prefix, markup and a trailing 标题要求 hint are stripped, and
                // template placeholders such as 你的标题 or 章节标题 are rejected.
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
                    // When the reply has no title, the chapter's outline file is tried. Its name
                    // comes first, so 第5章 - 风起.txt gives 风起; otherwise the first line in its text
                    // that names this chapter is used.
                    if (novelManager.currentNovel != null) {
                        File outlineFile = NovelStorage.findChapterFile(new File(novelManager.currentNovel.getOutlineDirPath()), currentChapter);

                        // When no outline file exists the title stays empty, and
                        // formatChapterOutline then writes 未命名 in the heading.
                        if (outlineFile.exists()) {
                            // 先尝试从文件名提取标题
                            String fileName = outlineFile.getName();
                            String fileNameTitle = "";
                            if (fileName.matches("第\\d+章\\s*[:：\\s\\-].*")) {
                                fileNameTitle = fileName.replaceAll("^第\\d+章\\s*[:：\\s\\-]*", "")
                                              .replace(".txt", "").trim();
                            }
                            if (!fileNameTitle.isEmpty()) {
                                title = fileNameTitle;
                            } else {
                                // 文件名没有标题，从文件内容提取
                                try {
                                    String fileContent = NovelStorage.readFileText(outlineFile);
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
                // The saved text gets a 第N章 - title heading and loses instruction lines, every #
                // and *, and any heading line the model repeated.
                String xmlContent = formatChapterOutline(currentChapter, fullReply, title, false);
                
                // 保存到文件
                boolean saved = false;
                if (novelManager.currentNovel != null && xmlContent != null) {
                    try {
                        File contentDir = new File(novelManager.currentNovel.getContentDirPath());
                        if (!contentDir.exists()) {
                            contentDir.mkdirs();
                        }
                        
                        // The file name comes from ChapterFileNames, with the chapter number
                        // passed as both the start and the end of the range.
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
                    // The range is copied to locals before any reset, so the completion message
                    // and the auto-continue post still see it.
                    int current = currentChapter;
                    int start = contentStart;
                    int end = contentEnd;
                    
                    // 检查当前生成范围内是否完成（contentStart到contentEnd）
                    if (start != -1 && end != -1 && current < end) {
                        // 范围内还有章节待生成，继续下一章
                        int nextChapter = current + 1;

                        // 更新进度显示
                        int progressCurrent = current - start + 1;
                        // For a range of 5-8 after chapter 6, progress is 6 - 5 + 1 = 2 of 8 - 5 +
                        // 1 = 4, and chapter 7 comes next.
                        int progressTotal = end - start + 1;
                        String progressText = String.format("✅ 第 %d 章内容已保存\n📝 继续生成第 %d 章...\n🎯 进度: %d/%d 章", 
                            current, nextChapter, progressCurrent, progressTotal);
                        showProgress(progressText);
                        
                        // 获取下一章的大纲
                        boolean hasOutline = true;
                        // The next chapter's outline is first read as a one-chapter range. The
                        // fallback uses groups of one, so for chapter 7 it reads range 7-7 again
                        // and then cuts chapter 7's text out with extractChapterText.
                        String outline = novelManager.readOutlineContent(nextChapter, nextChapter);
                        if (outline == null || outline.isEmpty()) {
                            // 如果找不到单章大纲，尝试查找分组大纲
                            int outlineGroupStart = ((nextChapter - 1) / 1) * 1 + 1; // 计算所在组的起始章
                            int outlineGroupEnd = outlineGroupStart + 1 - 1; // 组的结束章
                            String groupOutline = novelManager.readOutlineContent(outlineGroupStart, outlineGroupEnd);
                            // A missing outline ends the run with a toast instead of sending a
                            // request.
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
                            
                            int totalChapterNum = currentNovel != null ? currentNovel.getTotalChapters() : 0;
                            
                            // Generation is marked active again before the request for the next
                            // chapter goes out, using the in-memory blueprint and the novel's
                            // total, or 0 without a novel.
                            setGenerating(true);
                            generationService.generateChapter(nextChapter, totalChapterNum, blueprint, outline, previousContext);
                        }
                    } else {
                        // 当前范围内已完成
                        setGenerating(false);
                        // This branch is also reached when no range is set. It reports the range
                        // as complete, clears both fields and sends the novel report.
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
                            // end was read before the reset, so the follow-up receives the last
                            // chapter of this range rather than -1.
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
            // Cleared after every mode, including failed saves, so the next run's preview starts
            // empty.
            outputBuffer.setLength(0);
            refreshNavigation();
        }

        /**
         * errorCode -1 is a plain notice: it shows a toast and leaves the generation state and the
         * buffer untouched. Any other code ends the run and uses QuotaErrorHelper to tell a
         * used-up quota from other errors. When the message contains connection abort, a dialog
         * offers the background-run setting through BatteryOptimizationAction with code 0.
         */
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
    }


    /**
     * 提取指定章节的内容
     */
    public static String extractChapterText(int chapterNum, String fullContent) {
        // 查找章节开始
        String chapterStart = "";
        // Finds chapter N's text in a multi-chapter outline by its heading and cuts it off at the
        // next chapter's heading or at the end. Start patterns are tried in list order and the
        // first one found wins, so a 第N章 : heading is preferred over a **第N章 heading anywhere in
        // the text.
        int startPos = -1;
        
        String[] startPatterns = {
            "第" + chapterNum + "章 : ",
            "第" + chapterNum + "章: ",
            "第" + chapterNum + "章 ",
            "#### 第" + chapterNum + "章",
            "**第" + chapterNum + "章"
        };
        
        for (String pattern : startPatterns) {
            startPos = fullContent.indexOf(pattern);
            if (startPos != -1) {
                chapterStart = pattern;
                break;
            }
        }
        
        // Returns null, not an empty string, when no heading for the chapter is found; callers
        // check for both.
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
            // The next heading is searched only after the start marker, and the first pattern in
            // list order that occurs decides, not the earliest position. For example, in 第3章 A …
            // 第4章 B, chapter 3 returns 第3章 A …, ending just before 第4章.
            nextStartPos = fullContent.indexOf(pattern, startPos + chapterStart.length());
            if (nextStartPos != -1) {
                break;
            }
        }
        
        // 提取内容
        if (nextStartPos == -1) {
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

        // Confirming hands the activity to MainModeCallback with code 2; the second action is
        // null.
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
        // Null or empty input returns an empty string, never null.
        if (content == null || content.isEmpty()) {
            return "";
        }

        // 过滤指令说明行，并移除 # 和 * 符号
        StringBuilder builder = new StringBuilder();
        String[] rawLines = content.split("\n");
        int lineCount = rawLines.length;

        // The first pass drops every line that contains an instruction keyword and strips each #
        // and * from the lines that remain, keeping each line's own indentation.
        for(int index = 0; index < lineCount; ++index) {
            String rawLine = rawLines[index];
            String line = rawLine.trim();
            // 跳过包含指令要求的行（标题要求、字数限制、指令说明、输出格式等）
            if (line.contains("标题要求") || line.contains("最多不超过") || line.contains("指令") || line.contains("输出格式") || line.contains("格式模板") || line.contains("示例结束")) {
                continue;
            }

            builder.append(rawLine.replaceAll("[#*]", "")).append("\n");
        }

        content = builder.toString().trim();

        // 如果不是编辑模式，添加章节标题
        if (!isEditing && chapterNum > 0) {

            // In non-editing mode with a positive chapter, a heading is added: chapter 5 with the
            // title 风起 gives 第5章 - 风起, and a null or empty title gives 第5章 - 未命名.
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
                    // Blank lines before any body text are dropped. The heading plus two newlines
                    // is the title length + 2, so the threshold of + 3 is passed only after the
                    // first body line has been appended.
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
            // Editing mode, or a chapter number of zero or below, returns the filtered text with
            // no heading.
            return content;
        }
    }

    /**
     * 开始大纲生成
     */
    public final void startOutlineGeneration(int chapterCount) {
        // Three preconditions are checked in order: a current novel, a blueprint and a positive
        // count. Each failure shows a message and returns before any request is made.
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
        // An empty in-memory blueprint is reloaded from the settings file; null there means no
        // blueprint has been saved yet.
        if (blueprint == null || blueprint.isEmpty()) {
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
        // New outlines start after the highest existing chapter, so with chapters up to 10 and a
        // count of 5 the range is 11-15.
        int endChapter = startChapter + chapterCount - 1;

        String.format("当前最大章节: %d, 请求生成范围: %d-%d", maxChapter, startChapter, endChapter);
        
        // 如果是自动模式,直接生成
        if (autoContinue) {
            // Auto mode skips both the gap check and the confirmation dialog.
            generateOutline(startChapter, endChapter);
            return;
        }

        // 检查连续性：查找第一个缺少大纲的章节
        int missedChapter = -1;
        // Every chapter before the range must have an outline: either a non-empty per-chapter
        // file, or a range file whose text contains one of the chapter markers. With a group size
        // of one, the range file for chapter 7 is 7-7章大纲.txt. The first chapter that has neither
        // stops the scan.
        if (startChapter > 1) {
            NovelStorage storage = novelManager;
            if (storage.currentNovel != null) {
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

        // A gap opens a dialog that passes the missing chapter and the planned end to
        // MainActivityCallback with code 0. A gap at chapter 4 in a plan of 11-15 passes 4 and 15.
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

        // Works on the chapter held in batchCount, and the earlier-outline context looks back from
        // the chapter before it.
        int currentChapter = batchCount;

        int startIndex = currentChapter - 1;
        // Chapter 1, or a missing current novel in storage, gets no earlier context.
        if (novelManager.currentNovel == null || startIndex < 1) {
            previousContent = "";
        } else {
                // 前文摘要策略：获取最近5章的大纲
                int lookback = 5;
                int collected = 0;
                StringBuilder builder = new StringBuilder();
                // 从后往前读
                for (int i = startIndex; i >= 1 && collected < lookback; i--) {
                    // The walk goes down from the previous chapter and prepends each non-empty
                    // outline, so the context reads oldest first. At chapter 8 with every file
                    // present, it covers chapters 3 to 7. Missing or empty files are skipped
                    // without counting, so the walk can reach further back to collect five.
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

        // Cleared so streamed text from the previous chapter does not appear in this chapter's
        // preview.
        outputBuffer.setLength(0);

        NovelGenerationService service = generationService;
        NovelGenre genre = currentNovel.getGenre();
        String settings = blueprint;
        int totalChapters = currentNovel.getTotalChapters();

        // OutputTarget saves whatever outline comes back for this chapter and then advances the
        // batch.
        OutputTarget outlineCallback = new OutputTarget(targetDir);

        // 查找已存在的章节记录
        HashMap<Integer, ChapterRecord> chapterRecords = ChapterFileNames.loadOutlines(targetDir);
        // A saved record with a non-empty plot is expanded into a full outline that keeps its
        // title. Otherwise TitleGenerator first produces a title that avoids the existing ones,
        // and the outline request then goes through GenerationTask.
        ChapterRecord existingRecord = chapterRecords.get(currentChapter);

        // 如果找到已存在的章节记录，使用已有内容生成大纲
        if (existingRecord != null && !existingRecord.plot.isEmpty()) {
            String chapterTitle = existingRecord.title;
            String existingContent = existingRecord.plot;

            OutlineCallback originalCallback = new OutlineCallback(currentChapter, existingRecord, outlineCallback);

            StringBuilder promptBuilder = new StringBuilder();
            promptBuilder.append("你是一位专业的网文大纲创作专家，擅长创作逻辑清晰、情节紧凑的章节大纲。\n\n");
            promptBuilder.append("【任务】\n为第").append(currentChapter).append("章创作章节大纲。\n\n");
            promptBuilder.append("【章节标题】\n第").append(currentChapter).append("章 ").append(chapterTitle).append("\n\n");
            promptBuilder.append("【剧情规划】\n").append(existingContent).append("\n\n");
            promptBuilder.append("【小说设定】\n").append(settings).append("\n\n");
            if (previousContent != null && !previousContent.isEmpty()) {
                promptBuilder.append("【前文摘要】\n").append(previousContent).append("\n\n");
            }
            promptBuilder.append(PlotPacingBuilder.buildPacingDirective(currentChapter, totalChapters, genre));
            // 按设定中的叙事人称约束视角
            if ("第一人称".equals(BackupIo.detectPerspective(settings))) {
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

            // The callback passed to sendPrompt is GenerationServiceCallback wrapping
            // NonEmptyResultCallback, which wraps the per-chapter OutlineCallback that holds
            // OutputTarget.
            service.sendPrompt(prompt, new GenerationServiceCallback(nonEmptyCallback));
        } else {
            // 先生成章节标题，再生成大纲
            GenerationTask task = new GenerationTask(service, genre, settings, currentChapter,
                    totalChapters, previousContent, outlineCallback);
            // Titles already in the outline folder are handed to TitleGenerator, and the final
            // argument, GenerationTask, carries the service, genre, blueprint, total and context
            // for the outline request.
            List<String> existingTitles = new ArrayList<>(ChapterFileNames.loadTitles(targetDir).values());
            TitleGenerator.generateTitle(service, genre, settings, currentChapter, totalChapters,
                    previousContent, existingTitles, targetDir, 0, 3, task);
        }
    }

    /**
     * Receives the outline of one chapter for the batch run and saves it into targetDir.
     */
    public class OutputTarget {
        public final MainActivity activity = MainActivity.this;
        /**
         * The folder where the outline is saved; its .txt files also feed the duplicate check.
         */
        public final File targetDir;

        public OutputTarget(File targetDir) {
            this.targetDir = targetDir;
        }

                    /**
                     * Saves the outline of chapter batchCount unless it resembles an outline
                     * already in targetDir, then advances the batch. A near-duplicate posts
                     * UiAction2 with code 7 and returns without saving or moving batchCount. A
                     * failed save posts UiAction with code 6, and neither path calls
                     * generateChapters.
                     */
                    public void showOutline(String content, String title) {
                        // 格式化大纲
                        String format = formatChapterOutline(batchCount, content, title, false);

                        // 就地进行重复检查与防范
                        ArrayList<String> existingOutlines = new ArrayList<>();
                        if (targetDir != null && targetDir.exists() && targetDir.isDirectory()) {
                            // The duplicate check reads the saved outlines of the target directory.
                            // It uses the first 100 lines of each .txt file, and unreadable files are
                            // skipped.
                            File outlineDir = targetDir;
                            if (outlineDir.exists() && outlineDir.isDirectory()) {
                                File[] files = outlineDir.listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        if (file.isFile() && file.getName().endsWith(".txt")) {
                                            try (java.util.stream.Stream<String> fileLines = Files.lines(file.toPath())) {
                                                fileLines
                                                        .limit(100) // 大纲读取前100行即可
                                                        .reduce(new NewlineJoinOperator(0))
                                                        .ifPresent(new StringCollector(existingOutlines));
                                            } catch (Exception e) {
                                                file.getName();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The new outline is compared with the text of every saved outline in the
                        // folder, including an older file for the same chapter if one exists.
                        boolean isDuplicate = TextSimilarity.isSimilarToAny(format, existingOutlines);

                        if (isDuplicate) {
                            runOnUiThread(new UiAction2(7, this));
                            return;
                        }
                        boolean saved = novelManager.saveOutline(batchCount, batchCount, format, title);

                        if (saved) {
                            int currentGenerated = batchCount;
                            // Progress within the range: a range of 1-3 at chapter 2 shows 2/3.
                            int totalProgress = batchCount - batchStart + 1;
                            int totalTarget = batchSize - batchStart + 1;

                            showProgress(String.format("✅ 第%d章大纲已保存\n📝 进度: %d/%d 章",
                                    currentGenerated, totalProgress, totalTarget));

                            refreshNavigation();

                            // 继续下一个
                            batchCount++;
                            // batchCount is incremented before generateChapters, which then either
                            // handles the next chapter or reports the range as finished.
                            generateChapters();
                        } else {
                            int errorChapter = batchCount;

                            runOnUiThread(new UiAction(6, this));
                        }
                    }
    }

    /**
     * Runs one step of the outline loop for chapter batchCount. Once past batchSize it reports the
     * finished range. Otherwise a chapter that has a saved record gets a full outline through
     * requestChapterOutline, and a chapter without one triggers batch planning of titles and plots
     * for a window starting there.
     */
    public final void generateChapters() {
        // 当前范围已全部生成完毕
        if (batchCount > batchSize) {
            // A finished range of 1-3 passes 3 chapters to MainActivityRunnable with code 0 and
            // then sends the novel report.
            int chaptersGenerated = batchSize - batchStart + 1;
            final int finalChapters = chaptersGenerated;
            runOnUiThread(new MainActivityRunnable(this, finalChapters, 0));
            reportNovel();
            return;
        }

        // Each step marks generation active again, since the previous step's completion marked it
        // finished.
        setGenerating(true);
        runOnUiThread(new MainUiUpdater(this, 1));

        File outlineDir = new File(currentNovel.getOutlineDirPath());
        HashMap<Integer, ChapterRecord> chapterInfoMap = ChapterFileNames.loadOutlines(outlineDir);
        if (chapterInfoMap.containsKey(batchCount)) {
            String mainPlot = chapterInfoMap.get(batchCount).title;
            ChapterFileNames.saveOutlines(outlineDir, chapterInfoMap);
        }

        if (chapterInfoMap.containsKey(batchCount)) {
            requestChapterOutline();
        } else {
            int startChapter = batchCount;
            // The outline window holds at most ten chapters and is capped at the book length.
            // Starting at 95 in a 100-chapter book gives 95 to 100. A book without a total keeps
            // the window inside the requested range (batchSize is its last chapter).
            int endChapter = Math.min(startChapter + 10 - 1, Math.max(batchSize,
                    currentNovel != null ? currentNovel.getTotalChapters() : chapterCount));

            // 构建历史大纲上下文（前 20 章）
            ArrayList<ChapterRecord> recentChapters = new ArrayList<>();
            // The history covers up to 20 chapters before the window that have records. At a start
            // of 25 that is chapters 5 to 24, and any without a record are skipped.
            int start = Math.max(1, startChapter - 20);
            for (int in = start; in < startChapter; in++) {
                if (chapterInfoMap.containsKey(in)) {
                    recentChapters.add(chapterInfoMap.get(in));
                }
            }

            outputBuffer.setLength(0);

            NovelGenerationService pipeline = generationService;

            NovelGenre activeGenre = currentNovel.getGenre();
            String activeBlueprint = blueprint;
            int activeTotalChapters = currentNovel.getTotalChapters();

            // 构建批量大纲 Prompt
            final OutlineHandler tempCallback = new OutlineHandler();

            StringBuilder promptBuilder = new StringBuilder()
                .append("你是一位网络文学顶层架构师。请根据以下《基础设定蓝图》，为小说第 ").append(startChapter).append(" 到 ").append(endChapter).append(" 章进行精确的剧情规划。\n\n");

            promptBuilder.append("【基础设定蓝图】\n")
                .append(activeBlueprint).append("\n\n");

            ArrayList<String> titleList = new ArrayList<>();
            for (ChapterRecord info : chapterInfoMap.values()) {
                titleList.add(info.title);
            }
            // Every recorded title, from any chapter, is listed as already taken, joined with |.
            final String allTitles = String.join(" | ", titleList);

            promptBuilder.append("【核心任务指引】\n")
                .append("1. **节奏控制**：当前处于第 ").append(startChapter).append(" 章。全书预计 ").append(activeTotalChapters).append(" 章以上。你必须极度克制节奏，严禁过早消耗核心矛盾。\n");
            promptBuilder.append("2. **节点对齐**：必须严格参考蓝图中的【全书剧情里程碑与节点对齐表】。\n");

            promptBuilder.append("3. **标题查重**：严禁使用已占用的标题：").append(allTitles).append("\n");

            String pacingDirective = PlotPacingBuilder.buildPacingDirective(startChapter, activeTotalChapters, activeGenre);
            promptBuilder.append(pacingDirective).append("\n");

            promptBuilder.append("4. **钩子设计**：每一章末尾必须为下一章埋下微型悬念或行动指引。\n")
                .append("5. **架构师准则**：\n");

            promptBuilder.append("   - **零增益原则**：在潜伏期（第 1-50 章），主角体内的任何‘金手指异变’（如瞳孔闪变、感知增强）必须被解释为负面状态（如走火入魔、高热幻觉）。主角严禁主观利用这些异动，且必须因此产生巨大的负面代价（吐血、昏厥、受辱）。\n");
            promptBuilder.append("   - **死物化原则**：所有的核心宝物、神兵残片（如铁片）在此时必须仅仅是沉重的‘废铁’。除了给主角带来麻烦、疼痛或沉重的负担，严禁在战斗中产生任何增益效果，其纹路禁止被成功解读。\n");

            // Viewpoint and channel are read from the blueprint text. Anything other than 第一人称
            // gets the third-person rule, and anything other than 女频 gets the 男频 style.
            String perspective = BackupIo.detectPerspective(activeBlueprint);
            String channel = BackupIo.extractChannel(activeBlueprint);

            promptBuilder.append("   - **叙事视角锁定**：");
            if ("第一人称".equals(perspective)) {
                promptBuilder.append("【叙事视角死令】本小说必须完全以‘第一人称（我）’写作。剧情规划描述中严禁出现主角姓名指代主角，必须使用‘我’，并严格限制在‘我’的观察范围和心理波动内。\n");
            } else {
                promptBuilder.append("【叙事视角死令】本小说为‘第三人称’写作。剧情规划描述中严禁出现‘我’，必须使用主角姓名或‘他/她’。\n");
            }

            promptBuilder.append("   - **频道审美对齐**：");
            if ("女频".equals(channel)) {
                promptBuilder.append("风格定向为【女频】。剧情规划应侧重情感张力、人际博弈、以及宿命感，避免过度粗矿的暴力描写。\n");
            } else {
                promptBuilder.append("风格定向为【男频】。剧情规划应侧重热血逆袭、打脸、以及宏大的战斗场面。\n");
            }

            promptBuilder.append("   - **真实逻辑**：配角的嘲讽应有其逻辑基础（如利益冲突）。主角的应对需符合其卧底/废材身份，以‘隐私’和‘求存’为第一要务。\n\n");

            if (!recentChapters.isEmpty()) {
                promptBuilder.append("【前章剧情回顾（保持连贯性）】\n");
                for (ChapterRecord info : recentChapters) {
                    promptBuilder.append("- ").append(info.title).append(" | 剧情: ").append(info.plot).append("\n");
                }
                promptBuilder.append("\n");
            }

            promptBuilder.append("【输出格式 (每行一个章节)】\n")
                .append("第X章 标题 | 剧情: 具体内容（含本章核心冲突、场景变化、伏笔埋设）\n\n")
                .append("请开始创作（从第 ").append(startChapter).append(" 章开始）：\n");

            String aiPrompt = promptBuilder.toString();

            // The window bounds, the loaded records, the folder, the prompt and the service are
            // handed to ChapterOutlineCallback together with an OutlineHandler.
            pipeline.sendPrompt(aiPrompt, new ChapterOutlineCallback(
                    startChapter, endChapter, chapterInfoMap,
                    outlineDir, tempCallback, 1, aiPrompt, pipeline));
        }
    }

    public final void createNovel(final String storyPrompt, final androidx.activity.UiAction2 callback) {
        // currentGenre is read once at the start. A blank prompt stops with a toast before any
        // dialog is shown.
        final NovelGenre genre = currentGenre;

        if (storyPrompt == null || storyPrompt.trim().isEmpty()) {
            showToast("请输入故事概述提示词");
            return;
        }

        final String trimmedPrompt = storyPrompt.trim();
        // A known genre goes straight to the chapter-count dialog. Otherwise the genre choice
        // dialog passes the names, the trimmed prompt and the callback to UpdateDownloadCallback.
        if (genre != null) {
            askTotalChapters(trimmedPrompt, genre, callback);
        } else {
            final String[] genreNames = NovelGenre.getAllDisplayNames();
            DialogUtils.showChoiceDialog(this,
                "📖 创建新小说 - 选择类型",
                "即将根据您的故事概述生成一部新小说\n\n请选择小说类型：",
                genreNames,
                new UpdateDownloadCallback(this, genreNames, trimmedPrompt, callback));
        }
    }

    public final void setChapterRange(int start, int end) {
        // An inverted range is ignored. Otherwise the loop restarts: setChapterRange(11, 20) sets
        // batchStart and batchCount to 11 and batchSize to 20, and generateChapters then handles
        // chapter 11.
        if (start > end) return;
        batchStart = start;
        batchSize = end;
        batchCount = start;
        String.format("范围: 第 %d-%d 章, 当前待生成: %d", start, batchSize, batchCount);
        generateChapters();
    }

    public final void reloadNovels() {
        // Re-reads the list and picks a novel to stay on: the current one matched by path, else
        // the last selected name stored in prefs, else the first entry. The choice is applied with
        // switchNovel without clearing content, which also reloads the blueprint.
        novelList = novelManager.listNovels();

        // An empty list clears the selection, the label and the stored last-selected name.
        if (novelList.isEmpty()) {
            currentNovel = null;
            updateNovelName(null);
            chapterGenerator.setLastSelectedNovel(null);
        } else {
            if (currentNovel != null) {
                boolean found = false;
                Iterator it = novelList.iterator();
                while (it.hasNext()) {
                    Novel n = (Novel) it.next();
                    // Matching by path picks up the freshly loaded Novel object, so later reads
                    // see the reloaded data.
                    if (n.getNovelPath().equals(currentNovel.getNovelPath())) {
                        currentNovel = n;
                        found = true;
                        break;
                    }
                }
                if (!found) currentNovel = null;
            }
            if (currentNovel == null) {
                String lastSelectedName = chapterGenerator.prefs.getString("last_selected_novel", "");
                if (!lastSelectedName.isEmpty()) {
                    Iterator it = novelList.iterator();
                    while (it.hasNext()) {
                        Novel n = (Novel) it.next();
                        if (n.getNovelName().equals(lastSelectedName)) {
                            currentNovel = n;
                            break;
                        }
                    }
                }
            }
            if (currentNovel == null) {
                switchNovel(novelList.get(0), false);
                novelList.get(0).getNovelName();
            } else {
                switchNovel(currentNovel, false);
                currentNovel.getNovelName();
            }
        }
        novelList.size();
    }

    public final void removeNovel(Novel novel) {
        if (novel == null) {
            return;
        }
        // Only removing the current novel changes the selection. The first remaining novel is
        // switched to with a toast; with none left, the current novel in both places and the
        // blueprint are cleared and the file page is refreshed.
        if (currentNovel != null && currentNovel.getNovelPath().equals(novel.getNovelPath())) {
            reloadNovels();
            if (!novelList.isEmpty()) {
                switchNovel(novelList.get(0), false);
                showToast("已切换到《" + novelList.get(0).getNovelName() + "》");
            } else {
                currentNovel = null;
                novelManager.currentNovel = null;
                blueprint = null;
                updateNovelName(null);
                showProgress("当前没有小说，请创建或选择一部小说");
                showToast("已删除所有小说，请创建新小说");
                refreshPage();
            }
        } else {
            reloadNovels();
        }
    }


    public final void startGeneration(int chapterLimit, String rawPrompt) {
        currentChapterTotalLimit = chapterLimit;
        // Proceeds only when busy is true and a service is bound; busy is read here but never set
        // in this class.
        if (!busy || generationService == null) {
            showToast("后台服务未就绪，请稍后再试");
            return;
        }
        NovelGenre genre = currentNovel.getGenre();
        setGenerating(true);
        lastRequestText = rawPrompt;

        outputBuffer.setLength(0);
        showProgress("正在生成小说基础设定...");
        viewPager.setCurrentItem(0);
        showOutput("");

        generationService.initHttpClient();

        // 1. Reference names from the name library
        NameTemplateManager lib = new NameTemplateManager(this);
        lib.getRandomMaleNames(2);
        lib.getRandomFemaleNames(1);
        // Four male and three female names are offered for supporting roles, and five of each for
        // passers-by. The prompt allows them only where the user has not named a character.
        List<String> supportNames = lib.getRandomMaleNames(4);
        List<String> supportExtraNames = lib.getRandomFemaleNames(3);
        List<String> passerbyNames = lib.getRandomMaleNames(5);
        List<String> passerbyExtraNames = lib.getRandomFemaleNames(5);
        StringBuilder libInfo = new StringBuilder();
        libInfo.append("\n\n=== 【架构指令：人物与名字库同步】 ===\n");
        libInfo.append("【核心基准】：用户输入内容拥有最高优先级。所有出现在用户输入中的人名、关系、金手指必须100%保留。\n");
        libInfo.append("【扩展指引】：仅当用户未定义次要角色时，才可从下方参考库中选取名字，严禁替换已有角色名。\n\n");
        libInfo.append("「参考配角名」：");
        for (String name : supportNames) {
            libInfo.append(name).append(" ");
        }
        for (String name : supportExtraNames) {
            libInfo.append(name).append(" ");
        }
        libInfo.append("\n「参考路人名」：");
        for (String name : passerbyNames) {
            libInfo.append(name).append(" ");
        }
        for (String name : passerbyExtraNames) {
            libInfo.append(name).append(" ");
        }

        // 2. 构建提示词
        String finalUserPrompt = rawPrompt + libInfo.toString() +
                "\n\n【逻辑要求】：\n"
                + "1. **视角与频道对齐**：请严格从下方的《故事蓝图》中提取【叙事视角】（第一人称或第三人称）和【目标频道】。设定中的所有对齐表、角色互动描述必须100%符合该视角的逻辑。若蓝图未明确提及，请根据内容风格自动判定并在设定中明确标出。\n"
                + "2. **章节对齐**：确保本设定中的所有章节节点（第X章）与全书总章节数（" + chapterLimit + "）匹配，严禁产生逻辑冲突。\n";
        NovelGenerationService mGenService = generationService;

        // canGenerate gates the whole request. The service's status fields are set first, so
        // onProgress reports the stream as the blueprint run with status 1.
        if (mGenService.canGenerate()) {
            mGenService.statusCode = 1;
            mGenService.statusText = "生成小说基础设定";
            mGenService.generating.set(true);
            mGenService.cancelRequested.set(false);
            mGenService.currentChapterChars = 0;
            mGenService.updateNotification("正在生成小说设定", "处理中...", true);

            // ---  黄金篇幅策划与人设校准框架 ---
            StringBuilder apiBody = new StringBuilder();
            String displayName = genre.getDisplayName();
            String pacingName;
            // The length tier comes from the chapter limit: up to 100 is 短篇, up to 500 is 中长篇, up
            // to 1500 is 长篇巨制, and above that is 史诗级超长篇. A limit of 300 gives 中长篇.
            if (chapterLimit <= 100) {
                pacingName = "短篇";
            } else if (chapterLimit <= 500) {
                pacingName = "中长篇";
            } else if (chapterLimit <= 1500) {
                pacingName = "长篇巨制";
            } else {
                pacingName = "史诗级超长篇";
            }
            apiBody.append("你是一位起点/纵横等顶级玄幻网文平台的【金牌主编】兼【世界观架构师】。\n")
                   .append("当前任务：为一部目标长度为 **").append(chapterLimit).append("章** 的")
                   .append(pacingName).append("【").append(displayName).append("】小说，撰写一份详尽的《官方设定圣经》。\n\n");

            // 1. 篇幅策略分析
            apiBody.append("=== 篇幅与节奏规划（").append(pacingName).append("） ===\n");
            // The structure advice uses the same 100 and 500 cut-offs but has only three tiers, so
            // 600 and 2000 chapters get the same long-form advice.
            if (chapterLimit <= 100) {
                apiBody.append("• 本书为短篇，节奏必须极快。开局即高潮，去除所有无效支线，全程围绕主线冲突展开。\n")
                       .append("• 只有一张核心地图，人物关系网不要超过3层。\n");
            } else if (chapterLimit <= 500) {
                apiBody.append("• 本书为标准网文长度。采用‘三段式’结构：新手村(20%) -> 广阔世界(50%) -> 巅峰对决(30%)。\n")
                       .append("• 建议设计2-3张主要地图（如：帝国、大陆、异界）。\n");
            } else {
                apiBody.append("• 本书为宏大长篇。必须采用‘换地图升级流’或‘无限流’架构，防止后期无聊。\n")
                       .append("• **层级设计**：必须至少设计3层世界观（如：下位面-中位面-上位面）。\n")
                       .append("• **战力迭代**：每300-400章完成一次大的力量体系迭代（飞升/破界）。\n")
                       .append("• **群像塑造**：中后期必须引入大量高质量配角，分担主角的剧情压力。\n")
                       .append("• **伏笔跨度**：第一卷埋下的伏笔，要在全书70%进度时才完全揭开。\n");
            }
            apiBody.append("=== 核心创作铁律（违者视为任务失败） ===\n")
                   .append("1. **格式绝对红线**：所有关键字段必须使用【】包裹。例如：【小说标题】、【核心爽点】。\n")
                   .append("2. **逻辑闭环**：设定必须服务于剧情。严禁“为了设定而设定”。金手指必须在第1-3章内显化。\n");
            apiBody.append("3. **战力通货膨胀控制**：对于长篇小说，必须设计“战力回收机制”或“换地图机制”，防止数据崩坏。\n");
            // The climax interval is 30 chapters above 500, 15 above 100, and 5 otherwise, so a
            // 300-chapter book gets 15.
            apiBody.append("4. **期待感管理**：每").append(chapterLimit > 500 ? 30 : (chapterLimit > 100 ? 15 : 5)).append("章必须设定一个高潮/大转折。\n");
            apiBody.append("5. **沉浸感构建**：拒绝枯燥的数据罗列。必须通过“经济体系”和“场景氛围”来构建真实的世界质感。\n\n");

            // 2. 全面流派指导
            apiBody.append("=== 【").append(genre.getDisplayName()).append("】流派世界观构建细则 ===\n");

            // Genres without their own case fall to default and get only the generic line.
            switch (genre) {
                case XIANXIA:
                case XUANHUAN:
                    apiBody.append("1. **修炼体系（去同质化）**：严禁‘只有名字区别’的境界。每个大境界必须有质的生理/能力变化（如：筑基期寿元倍增，可御剑）。\n")
                           .append("   - **晋升代价**：必须设定‘硬门槛’（如丹药、机缘、天劫），体现‘逆天而行’的艰难。\n")
                           .append("2. **资源与经济**：\n")
                           .append("   - **硬通货**：灵石/源石（需划分品阶）。\n")
                           .append("   - **购买力**：必须清晰定义底层购买力（例：1块下品灵石 = 杂役弟子一月工钱）。\n")
                           .append("   - **稀缺资源**：丹药、符箓、阵法是引发冲突的核心。\n")
                           .append("3. **场景美学**：强调‘仙凡之别’。仙家福地需缥缈宏大，凡人城镇需繁华烟火或战乱疾苦。\n");
                    break;
                case YOUXI:
                    apiBody.append("1. **数据化规则**：\n")
                           .append("   - **经济系统**：金币/绑定元宝。必须考虑游戏内的通货膨胀和交易所机制。\n")
                           .append("   - **职业平衡**：战法牧铁三角或隐藏职业的克制关系。\n")
                           .append("2. **伪现实体验**：NPC的高智能AI互动，或游戏能力具现化到现实的冲突。\n");
                    break;
                case DUSHI:
                    apiBody.append("1. **现实逻辑**：\n")
                           .append("   - **金钱观**：货币为现实货币。必须注意数值通胀控制，不要开局就‘千亿资产’，要有积累过程。\n")
                           .append("   - **社会阶层**：冲突往往源于阶层跨越的阻力（富二代/权贵/行业潜规则）。\n")
                           .append("2. **特殊圈子**：若涉及异能/古武，必须隐藏在现代社会之下，流通‘人情’或‘特殊资源’。\n")
                           .append("3. **代入感**：主角的职业技能必须具备极高的现代变现能力或打脸爽感。\n");
                    break;
                case KEHUAN:
                    apiBody.append("1. **科技树与能源**：\n")
                           .append("   - **核心能源**：定义驱动世界的能源（如：反物质、灵能、晶体）。\n")
                           .append("   - **货币**：信用点/能量块。购买力通常与能源挂钩。\n")
                           .append("2. **未来图景**：必须描述科技对人类生活的异化（如：赛博朋克的高科技低生活）。\n")
                           .append("3. **宏大叙事**：文明冲突、星际战争或时空悖论。\n");
                    break;
                case LINGYI:
                    apiBody.append("1. **恐怖法则**：鬼怪杀人必须有逻辑（规则类怪谈）。严禁单纯的物理互殴，强调‘代价’与‘禁忌’。\n")
                           .append("2. **冥币体系**：阴德、冥钞或寿命作为交易物。\n")
                           .append("3. **氛围营造**：场景必须压抑、阴冷。多运用感官描写（腐臭味、脚步声、窥视感）。\n");
                    break;
                default:
                    apiBody.append("• **爽点优先**：一切设定为爽点服务。确保世界观逻辑自洽，不要出现明显的常识性漏洞。\n");
                    if (genre == NovelGenre.XIANXIA || genre == NovelGenre.XUANHUAN) {
                        apiBody.append("【副职/辅助体系】\n")
                               .append("（定义世界中的特殊职业，如：炼丹师、炼器师、阵法师、御兽师。注明其等级划分及在经济体系中的地位）\n\n");
                    }
                    break;
            }
            apiBody.append("\n");

            // 3. 详细的大纲指令
            apiBody.append("=== 必须严格输出的模块结构（请按以下格式输出，不要使用Markdown列表符号） ===\n")
                   .append("必须包含以下Tag，Tag内容不能为空（比如 【小说标题】 这个Tag 不能没有），其中小说标题必须独占一行：\n\n")
                   .append("【小说标题】\n").append("（仅输出书名，严禁包含《》、冒号、序号，例如：苍穹战神）\n\n")
                   .append("【一句话简介】\n").append("（最具吸引力的简介，30字以内）\n\n")
                   .append("【核心爽点分析】\n").append("（列出3-5个核心卖点）\n\n")
                   .append("【世界观层级架构】\n").append("（针对长篇，必须设计多层地图。例如：凡人界 -> 灵界 -> 仙界 -> 神界。注明每个层级的战力天花板）\n\n")
                   .append("【经济与货币体系】\n")
                   .append("（定义基础货币及其购买力锚点。例如：1块下品灵石 = 外门弟子3个月生活费。设计高端交易通货，如宗门贡献点或以物易物规则）\n\n");

            // 成长路线模块随流派而定
            switch (genre) {
                // YOUXI joins the cultivation genres here for the realm table and level-up
                // plan, although the first switch gives it its own game-economy rules.
                case XIANXIA:
                case XUANHUAN:
                case YOUXI:
                    apiBody.append("【力量体系表】\n").append("（详细列出所有大境界及小境界。必须注明：每个境界的表现力、寿命、关键突破条件及**晋升代价**）\n")
                           .append("（⚠️ **长篇特化指令**：若本书超过1000章，请务必设计 **9个以上** 的大境界，防止后期战力崩坏或升级过慢）\n\n")
                           .append("【主角升级节奏规划】\n")
                           .append("（**防崩坏核心**：必须将力量体系与剧情进度进行强制绑定，防止后期战力无限膨胀）\n")
                           .append("格式要求：\n")
                           .append("- 第一阶段（新手期，1-[xx]章）：从[境界A]成长至[境界B]。核心地图：[xxx]。关键爽点：[xxx]。\n")
                           .append("- ...（按此逻辑规划至大结局）\n\n");
                    break;
                case DUSHI:
                    apiBody.append("【社会阶层与财富体系】\n").append("（定义现实世界的等级差。如：平民->中产->富豪->门阀。必须量化每个阶层对应的金钱/权力/影响力）\n\n")
                           .append("【主角阶层跃迁路线】\n").append("（**节奏核心**：规划主角在社会地位上的具体上升路径。避免由俭入奢太快）\n")
                           .append("格式要求：\n")
                           .append("- 第一阶段（积累期，1-[xx]章）：达成[百万身家/职场新秀]。核心事件：[xxx]。\n")
                           .append("- ...（按此逻辑规划至大结局）\n\n");
                    break;
                case KEHUAN:
                    apiBody.append("【科技/文明等级体系】\n").append("（定义科技或文明的层级。如：行星级->恒星级->河系级。注明每个等级的能源利用率和毁灭能力）\n\n")
                           .append("【主角文明/能力跃迁路线】\n").append("（**节奏核心**：规划主角科技树的解锁或生命形式的进化）\n\n");
                    break;
                case LINGYI:
                    apiBody.append("【诡秘/恐怖法则等级】\n").append("（定义鬼怪/异常的危害等级。如：D级(干扰)->A级(灭城)->S级(灭世)）\n\n")
                           .append("【主角生存与解密进阶】\n").append("（**节奏核心**：规划主角解锁的禁忌能力或洞察的真相深度）\n\n");
                    break;
                default:
                    apiBody.append("【核心设定体系】\n").append("（列出本书最核心的设定规则）\n\n")
                           .append("【主角成长关键节点】\n").append("（规划主角获得关键成长或成就的各个阶段）\n\n");
                    break;
            }

            // 4. 通用模块指令
            apiBody.append("【典型场景锚点】\n").append("（设计3-5个具有强画面感的专属场景，如：‘终年积雪的刑罚堂’、‘充斥发霉丹药味的杂役院’，并注明其氛围基调，用于后续正文描写参考）\n\n")
                   .append("【叙事视角】\n").append("（必须明确输出：‘第一人称’或‘第三人称’。设定必须服务于氛围，不可随意更改）\n\n")
                   .append("【人物档案库】\n")
                   .append("1. 主角（姓名/性格/核心金手指）\n")
                   .append("   - **金手指代价/限制**：严禁无敌。必须设定使用代价（如消耗寿元、资源）或冷却机制，创造危机感。\n")
                   .append("   - **核心驱动力**：必须明确【长远宏大目标】（如成仙）和【当前紧迫压力】（如为了救妹妹急需五百灵石）。\n")
                   .append("2. 核心配角（至少3人，注明与主角的关系及命运走向）\n")
                   .append("3. 关键反派（至少2人，注明与主角的冲突点）\n")
                   .append("   - **反派哲学/逻辑**：拒绝“为了坏而坏”。必须设定其行为的合理逻辑或扭曲的价值观（如：坚信“牺牲小部分人是为了拯救苍生”）。\n\n")
                   .append("【势力阵营划分】\n").append("（宗门/家族/组织，注明友好度及势力等级）\n\n")
                   .append("【剧情里程碑规划】\n")
                   .append("（必须覆盖全书1-").append(chapterLimit).append("章。建议划分为 **").append(Math.max(3, chapterLimit / 100)).append("** 卷左右，每卷约100-150章。按卷划分，每卷注明：卷名、章节范围、本卷核心冲突、高潮事件）")
                   .append("\n")
                   .append("示例格式：\n")
                   .append("第一卷：困龙在渊（1-100章）\n")
                   .append("- 核心冲突：家族内斗\n")
                   .append("- 高潮事件：宗族大比夺魁\n")
                   .append("...\n\n")
                   .append("【伏笔与填坑计划】\n")
                   .append("（设计3个贯穿全文的惊天伏笔，并注明预计揭开的章节区间）\n\n")
                   .append("⚠️ **最高指令**：输出必须足够详细，世界观必须**落地**。不仅要有人物，还要有钱（经济）、有景（场景）、有情（驱动力），足以支撑作者直接开始撰写正文。");

            // 5. 核心指令注入
            StringBuilder apiBody2 = new StringBuilder();
            apiBody2.append("=== 甲方（用户）需求书 ===\n")
                    .append("【目标流派】：").append(genre.getDisplayName()).append("\n")
                    .append("【签约总字数/章节】：").append(chapterLimit).append("章\n")
                    .append("【核心蓝图】：\n").append(finalUserPrompt).append("\n\n");

            apiBody2.append("=== 执行指令 ===\n")
                    .append("1. **精准还原**：用户指定的人名、地名、金手指设定，必须100%保留在设定中。\n")
                    .append("2. **深度扩充**：用户提供的蓝图可能比较精简。作为主编，你需要基于总章节数（").append(chapterLimit).append("章）的体量，对世界观、势力、副线剧情进行大幅度的脑补和扩充，填补剧情空白，确保内容足够丰富。\n")
                    .append("3. **格式执行**：严格按照上述系统设定中的【Tag】格式输出，确保【小说标题】单独一行且不含特殊符号。\n")
                    .append("4. **细节填充**：在生成设定时，请务必填充【经济体系】、【典型场景】以及【叙事视角】这三个模块，这对于提升小说的真实感和逻辑性至关重要。\n");

            // 800 is a separate cut-off from the tiers above, so a 600-chapter book gets the
            // long-form advice but not this extra line.
            if (chapterLimit > 800) {
                apiBody2.append("5. **长篇特化**：由于这是一部长篇小说，请务必详细规划中后期的换地图流程和战力体系升级路径。\n");
            }

            // Both parts go into one prompt, with the rules first and the user's request after,
            // and a GenerationListener built on the service is the callback.
            mGenService.sendPrompt(apiBody.toString() + "\n\n" + apiBody2.toString(), new com.welvalia.generator.service.GenerationListener(mGenService));
        }
    }


    public final void refreshPage() {
        // Only the first NovelTextFragment found is refreshed: its content card is hidden, its
        // novel is re-read from its own store, and its file list is reloaded.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof NovelTextFragment) {
                NovelTextFragment ntf = (NovelTextFragment) f;
                ntf.hideContentCard();
                if (ntf.novelStore != null) ntf.currentNovel = ntf.novelStore.currentNovel;
                ntf.refreshFileList();
                break;
            }
        }
    }

    public final void reportNovel() {
        // Sends the current novel's progress to the server. It returns without sending when there
        // is no novel, no service or no novel name.
        if (this.currentNovel == null) return;
        NovelGenerationService service = this.generationService;
        if (service == null) return;

        String novelName = this.currentNovel.getNovelName();
        // A novel without a genre is reported as 现代言情.
        String genre = this.currentNovel.getGenre() != null
                ? this.currentNovel.getGenre().getDisplayName() : "现代言情"; // genre default
        int totalChapters = this.currentNovel.getTotalChapters();

        int outlineChapters = 0;
        int contentChapters = 0;

        NovelGenerationService service2 = this.generationService;
        NovelStorage storage = this.novelManager;

        if (novelName == null || novelName.isEmpty()) return;

        if (storage != null && storage.currentNovel != null) {
            Novel currentNovel = storage.currentNovel;
            if (currentNovel != null) NovelStorage.countOutlineFiles(currentNovel);
            Novel currentNovel2 = storage.currentNovel;
            if (currentNovel2 != null) NovelStorage.countContentFiles(currentNovel2);
            // The counts come from novelManager and stay 0 when it has no current novel.
            outlineChapters = storage.countOutlineChapters();
            contentChapters = storage.countChapters();
        }

        SyncSession userSession = service2.userSession;
        TokenListener tl = new TokenListener(novelName);

        org.json.JSONObject payload = new org.json.JSONObject();
        try {
            payload.put("novelTitle", novelName);
            payload.put("novelGenre", genre);
            payload.put("totalChapters", totalChapters);
            // generatedChapters and contentChapters carry the same content count.
            payload.put("generatedChapters", contentChapters);
            payload.put("outlineChapters", outlineChapters);
            payload.put("contentChapters", contentChapters);
            // The timestamp is formatted in the device's local time with no zone offset.
            payload.put("reportedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date()));
        } catch (JSONException e) {
            e.getMessage();
            return;
        }
        payload.toString();
        // Posted through the service's userSession client with a StatusCallback. A JSON error
        // before this point returns without sending anything.
        userSession.apiClient.post("/api/v1/novel/report", payload.toString(),
                new StatusCallback(userSession, tl));
    }

    public final void trackUserLogin(JSONObject loginData) {
        // Sends the device id, phone and user id from the login reply as the analytics event
        // user_login_info. Missing or null fields become an empty string and 0, and any failure is
        // swallowed.
        if (loginData == null) return;
        try {
            String deviceHash = DeviceId.deviceId(this);
            String phone = loginData.has("phone") && !loginData.isNull("phone")
                    ? loginData.getString("phone") : "";
            long userId = loginData.has("userId") && !loginData.isNull("userId")
                    ? loginData.getLong("userId") : 0L;
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            map.put("device_hash", deviceHash);
            map.put("phone", phone);
            map.put("user_id", userId);
            MobclickAgent.onEventObject(this, "user_login_info", map);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void switchNovel(Novel novel, boolean clearContent) {
        // Makes the novel current here and in novelManager, stores its name as the last selected
        // one, and reloads its blueprint from storage.
        if (novel == null) return;
        this.currentNovel = novel;
        this.novelManager.currentNovel = novel;
        this.chapterGenerator.setLastSelectedNovel(novel.getNovelName());

        this.blueprint = this.novelManager.readSettings();
        updateNovelName(novel);
        // clearContent also announces the switch, refreshes the file page and returns to page 0;
        // reloadNovels passes false so the switch is silent.
        if (clearContent) {
            showToast(Helpers.builder("已切换到《").append(novel.getNovelName()).append("》").toString());
            refreshPage();
            this.viewPager.setCurrentItem(0);
        }
    }

    /**
     * 设置生成状态
     * @param isGenerating true=生成中，false=生成结束
     */
    public final void setGenerating(boolean isGenerating) {
        // Locks or unlocks generation in three places: outlineStore.active, its session when one
        // exists, and the prompt field of an open ConfigBottomSheet. Navigation is refreshed only
        // when generation finishes.
        outlineStore.active = isGenerating;
        if (outlineStore.session != null) {
            outlineStore.session.setGenerating(isGenerating);
        }
        if (!isGenerating) {
            refreshNavigation();
        }
        // 通知 ConfigBottomSheet 同步提示词锁定状态
        ConfigBottomSheet sheet = (ConfigBottomSheet) getSupportFragmentManager()
                .findFragmentByTag("ConfigBottomSheet");
        if (sheet != null) {
            sheet.setPromptLocked(isGenerating);
        }
    }

    public final void askTotalChapters(String fileName, NovelGenre genre, Runnable onAdded) {
        // Shows a numeric input dialog. NovelCreateCallback receives onAdded, the genre and the
        // text passed as fileName, which createNovel fills with the trimmed story prompt. The
        // dialog text asks for at least 10 chapters, but this method does not check it.
        DialogUtils.showInputDialog(
                this,
                "🎯 设置总章节数",
                Helpers.builder("类型：").append(genre.getDisplayName())
                        .append("\n\n请输入计划生成的总章节数（总章节数不能小于10）：").toString(),
                "例如：100",
                "",
                InputType.TYPE_CLASS_NUMBER,
                new NovelCreateCallback(this, onAdded, genre, fileName)
        );
    }

    public final void confirmOutlineGeneration(int start, int end, int targetFiles) {
        // 统计已有大纲
        int totalFiles = 0;
        // Shows the existing outline files and chapters next to the planned range, one outline
        // file per chapter, so targetFiles is the chapter count. Confirming passes start and end
        // to MainActivityCallback with code 1.
        Novel cn = this.novelManager.currentNovel;
        if (cn != null) {
            totalFiles = NovelStorage.countOutlineFiles(cn);
        }
        int totalChapters = this.novelManager.countOutlineChapters();

        Math.ceil((double) targetFiles / 1);

        // 构建确认消息
        String message = String.format(
                "📝 生成信息确认\n\n" +
                        "📊 当前状态：\n" +
                        "  · 已有大纲：%d 个文件，共 %d 章\n\n" +
                        "🎯 将要生成：\n" +
                        "  · 章节范围：第 %d-%d 章\n" +
                        "  · 生成数量：%d 个独立大纲文件\n\n" +
                        "❓ 确认开始生成吗？",
                totalFiles, totalChapters,
                start, end,
                targetFiles
        );

        // 显示确认对话框
        DialogUtils.showConfirm(
                this,
                "✅ 确认生成章节大纲",
                message,
                "开始生成", "取消",
                new MainActivityCallback(this, start, end, 1)
        );
    }

    public final void showNavBadge(String text) {
        try {
            // Assumes the bottom navigation's first child is its menu view and its items are item
            // views; a failed cast is swallowed and no badge appears.
            ViewGroup menuView = (BottomNavigationMenuView) this.bottomNavigation.getChildAt(0);
            // Finds the item with the id menu_generate; if none exists, the call ends without a
            // badge.
            BottomNavigationItemView generateNavView = null;
            for (int i = 0; i < menuView.getChildCount(); i++) {
                View child = menuView.getChildAt(i);
                if (child.getId() == R.id.menu_generate) {
                    generateNavView = (BottomNavigationItemView) child;
                    break;
                }
            }
            if (generateNavView == null) return;
            // The badge view is inflated and added once and then reused, so repeated calls update
            // a single badge instead of stacking views.
            TextView badge = (TextView) generateNavView.findViewById(R.id.tv_nav_badge);
            if (badge == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                badge = (TextView) inflater.inflate(R.layout.layout_nav_badge, generateNavView, false);
                generateNavView.addView(badge);
            }
            badge.setText(text);
            badge.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void showToast(String message) {
        // Uses outlineStore's context, and shows no toast when it is null. Toast needs a thread
        // with a looper.
        Context context = this.outlineStore.context;
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public final void generateChapterContent(int startChapter, int endChapter) {
        String outline;
        // Starts content generation at startChapter. The later chapters up to endChapter are
        // requested from mode 3 of onComplete, which reads contentStart and contentEnd.
        if (!this.busy || this.generationService == null) {
            this.showToast("后台服务未就绪，请稍后再试");
            return;
        }
        this.setGenerating(true);
        this.showProgress("正在生成章节内容...");
        this.contentStart = startChapter;
        this.contentEnd = endChapter;
        if (this.generationService != null) {
            try {
                // A new GenerationRequest resets the service's chapter history for this run. If
                // creating it throws, history is switched off, but the next block switches it on
                // again.
                this.generationService.chapterHistory = new GenerationRequest();
                this.generationService.chapterHistoryEnabled = true;
            } catch (Exception e) {
                e.getMessage();
                this.generationService.chapterHistoryEnabled = false;
            }
            try {
                this.generationService.chapterHistoryEnabled = true;
                // A session is loaded only when a blueprint is in memory, using the novel's total,
                // or 100 when no novel is current.
                if (this.blueprint != null && !this.blueprint.isEmpty()) {
                    int totalChapters = 100;
                    if (this.currentNovel != null) {
                        totalChapters = this.currentNovel.getTotalChapters();
                    }
                    this.generationService.loadSession(totalChapters, this.blueprint);
                    this.generationService.sessionReady = true;
                    this.generationService.sessionActive = true;
                }
                this.generationService.contextEnabled = true;
                this.generationService.useOutlineSummary = true;
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
        }
        this.generationService.initHttpClient();
        // The whole range is copied to the service for the range line in onProgress.
        this.generationService.pendingCount = this.contentStart;
        this.generationService.errorCount = this.contentEnd;
        String.format("🎯 设置全局范围: 第 %d-%d 章", this.contentStart, this.contentEnd);
        // An inverted range finishes at once: start 9 and end 8 report chapters 9-8 with 0 done,
        // and the range is cleared.
        if (startChapter > endChapter) {
            this.setGenerating(false);
            this.showProgress(String.format("✅ 第 %d-%d 章内容全部生成完成！\n🎯 共完成 %d 章", this.contentStart, endChapter, endChapter - this.contentStart + 1));
            this.showToast("内容全部生成完成");
            this.contentStart = -1;
            this.contentEnd = -1;
            return;
        }
        int baseProgress = this.contentStart;
        // Progress for the first chapter: a range of 5-8 starting at 5 shows 1/4.
        this.showProgress(String.format("📝 正在生成第 %d 章内容...\n🎯 进度: %d/%d 章", startChapter, startChapter - baseProgress + 1, endChapter - baseProgress + 1));
        this.outputBuffer.setLength(0);
        this.showOutput("");
        this.viewPager.setCurrentItem(0);
        new ArrayList<>();
        // The outline lookup matches the one in mode 3 of onComplete: a one-chapter read, then a
        // group-of-one read cut with extractChapterText. A miss at either step ends the run with a
        // toast.
        outline = this.novelManager.readOutlineContent(startChapter, startChapter);
        if (outline == null || outline.isEmpty()) {
            int i = 1;
            int chapterInFile = (startChapter - 1) / i;
            int fileStart = chapterInFile * i + 1;
            int fileEnd = fileStart + i - 1;
            String fileContent = this.novelManager.readOutlineContent(fileStart, fileEnd);
            if (fileContent == null) {
                this.showToast("请先生成第 " + startChapter + " 章的大纲");
                this.setGenerating(false);
                return;
            }
            String chapterOutline = this.extractChapterText(startChapter, fileContent);
            if (chapterOutline == null || chapterOutline.isEmpty()) {
                this.showToast("未找到第 " + startChapter + " 章的大纲");
                this.setGenerating(false);
                return;
            }
            outline = chapterOutline;
        }
        String previousContext = this.novelManager.buildPreviousChaptersContext(startChapter);
        int novelTotal = this.currentNovel != null ? this.currentNovel.getTotalChapters() : 0;
        this.generationService.generateChapter(startChapter, novelTotal, this.blueprint, outline, previousContext);
    }

    public final void generateOutline(int start, int end) {
        // Starts outline generation for start..end. groupStart, selectedIndex and the service's
        // range fields record the whole range, and setChapterRange then begins the loop at start.
        if (!this.busy || this.generationService == null) {
            this.showToast("后台服务未就绪，请稍后再试");
            return;
        }
        this.setGenerating(true);
        this.outputBuffer.setLength(0);
        this.showProgress("正在生成章节大纲...");
        this.viewPager.setCurrentItem(0);
        this.showOutput("");
        this.groupStart = start;
        this.selectedIndex = end;
        this.generationService.initHttpClient();
        this.generationService.pendingCount = this.groupStart;
        this.generationService.errorCount = this.selectedIndex;
        String.format("🎯 设置全局范围: 第 %d-%d 章", this.groupStart, this.selectedIndex);
        this.setChapterRange(start, end);
    }

    public final void updateNovelName(Novel novel) {
        String novelName = null;
        if (novel != null) {
            novelName = novel.getNovelName();
        }
        // Only the fragment tagged f0 is updated, and only when it is a GenerateFragment whose
        // label view exists.
        Fragment f = getSupportFragmentManager().findFragmentByTag("f0");
        if (!(f instanceof GenerateFragment)) return;
        GenerateFragment ntf = (GenerateFragment) f;
        if (ntf.currentNovelText != null) {
            if (novelName != null && !novelName.isEmpty()) {
                ntf.currentNovelText.setText("当前小说：" + novelName);
            } else {
                ntf.currentNovelText.setText("当前小说：未选择");
            }
        }
    }

    /** Replaces the generate page's preview with output; null or empty output clears it. */
    public final void showOutput(String output) {
        // Posts code 17 with the text to outlineStore's handler, so the preview is changed on that
        // handler's thread and not on the caller's.
        ClientState state = outlineStore;
        state.handler.post(new DispatchRunnable(state, 17, output));
    }

    public final void setStatusText(String message) {
        // The text is kept in lastMessage, which is later saved as the story overview, and copied
        // into the open sheet's prompt field. settingPrompt is true only while that text is being
        // set from here.
        lastMessage = message;
        ConfigBottomSheet sheet = (ConfigBottomSheet) getSupportFragmentManager().findFragmentByTag("ConfigBottomSheet");
        if (sheet != null && sheet.promptInput != null) {
            sheet.settingPrompt = true;
            sheet.promptInput.setText(message);
            sheet.settingPrompt = false;
        }
    }
    public final void refreshNavigation() {
        // Returns before onCreate has found the bottom navigation. Otherwise it posts
        // MainUiUpdater with code 0 to the UI thread.
        if (bottomNavigation == null) return;
        runOnUiThread(new MainUiUpdater(this, 0));
    }

    public final void showProgress(String message) {
        // Uses the same code 17 as showOutput but a different runnable class,
        // app.tasks2.TaskRunnable, on the same handler.
        ClientState state = outlineStore;
        state.handler.post(new app.tasks2.TaskRunnable(state, 17, message));
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The login check comes before any other setup, so a logged-out user leaves through
        // ensureLoggedIn before services or network calls start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (!ensureLoggedIn()) return;

        // Startup integrity check. vIsHooked is set if a hooking framework's bridge class loads,
        // if an installed package name contains any of three framework names, or if a frame of the
        // current stack belongs to that bridge class.
        boolean vIsHooked = false;
        try {
            if (ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge") != null) {
                vIsHooked = true;
            }
        } catch (ClassNotFoundException ignored) {
        }

        if (!vIsHooked) {
            for (final ApplicationInfo app2 : getPackageManager().getInstalledApplications(android.content.pm.PackageManager.GET_META_DATA)) {
                if (app2.packageName.contains("xposed") || app2.packageName.contains("edxposed") || app2.packageName.contains("lsposed")) {
                    vIsHooked = true;
                    break;
                }
            }
            try {
                // Throwing and catching an exception here gives the current call stack to scan.
                throw new Exception("check_xposed");
            } catch (Exception ex) {
                for (StackTraceElement el : ex.getStackTrace()) {
                    if (el.getClassName().contains("de.robv.android.xposed.XposedBridge")) {
                        vIsHooked = true;
                        break;
                    }
                }
            }
        }

        // If no hook is found, this process's memory map is scanned for two instrumentation
        // keywords and three known server paths are checked. Any hit, or a hook found above,
        // leaves vLegit false.
        boolean vLegit = false;
        if (!vIsHooked) {
            boolean vIsFridaDetected = false;
            try {
                BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.toLowerCase().contains("frida") || line.toLowerCase().contains("gadget")) {
                        vIsFridaDetected = true;
                        break;
                    }
                }
                br.close();
            } catch (Exception ignored) {
            }
            if (!vIsFridaDetected) {
                String[] vFiles = {"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/usr/bin/frida-server"};
                for (String vFile : vFiles) {
                    if (new File(vFile).exists()) {
                        vIsFridaDetected = true;
                        break;
                    }
                }
            }
            vLegit = !vIsFridaDetected;
        }

        // A failed check ends the process before any further setup.
        if (!vLegit) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }

        // Analytics is initialised with the application object, and any failure is ignored.
        try {
            WelvaLiaApplication application = (WelvaLiaApplication) getApplication();
            UMConfigure.init(application, "YOUR_UMENG_APP_KEY", "default", 1, null);
        } catch (Exception e) {
            e.getMessage();
        }
        // A main-looper handler used for the delayed follow-up steps and for GenerationCallback
        // results.
        handler = new Handler(Looper.getMainLooper());
        this.novelManager = new NovelStorage(this);
        this.chapterGenerator = UserPrefs.getInstance(this);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        novelList = new ArrayList();

        // outlineStore must exist before showToast, showOutput or showProgress are called; each
        // dereferences it.
        this.outlineStore = new ClientState(this);
        // The name library used by the story-overview helper.
        this.callback = new NameTemplateManager(this);

        this.serviceConnection = new MainServiceConnection(this);

        Intent serviceIntent = new Intent(this, NovelGenerationService.class);
        serviceIntent.setAction("com.welvalia.generator.START_SERVICE");
        // The service is started in the foreground and also bound. serviceBound records whether
        // bindService succeeded, for use in onDestroy.
        startForegroundService(serviceIntent);
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // ---- 页面与底部导航初始化 ----
        viewPager = findViewById(R.id.viewPager);
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        // Swiping between pages is turned off.
        viewPager.setUserInputEnabled(false);

        try {
            // The pager's first child is its internal list view. Overscroll and split touches are
            // turned off on it, and any failure is ignored.
            View recyclerView = viewPager.getChildAt(0);
            if (recyclerView != null) {
                recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                if (recyclerView instanceof ViewGroup) {
                    ((ViewGroup) recyclerView).setMotionEventSplittingEnabled(false);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // Null removes any page transformer.
        viewPager.setPageTransformer(null);

        bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new MainActivityListener(this));
        viewPager.registerOnPageChangeCallback(new MainPageChangeListener(this));

        refreshNavigation();

        // Novels are loaded only after novelManager and chapterGenerator exist, because
        // reloadNovels and switchNovel use both.
        reloadNovels();

        // ---- 设备记录：注册 + 状态检查 ----
        DeviceRegistrar deviceRegistrar = new DeviceRegistrar(this);

        UserPrefs prefs2 = UserPrefs.getInstance(this);
        String hash = prefs2.prefs.getString("device_hash", null);
        // Registration runs only when no device hash is stored (getDeviceHash would create one); DeviceHashSaver gets the same hash
        // sent in the request. The status check below runs on every start.
        if (hash == null || hash.isEmpty()) {
            // The hash comes from DeviceId and is sent with the user id, model, OS version and app
            // version, with the IP sent as unknown. A missing version name falls back to 1.0.0.
            String generatedHash = DeviceId.deviceId(deviceRegistrar.context);
            JSONObject match = new JSONObject();
            try {
                match.put("device_hash", generatedHash);
                match.put("user_id", prefs2.getUserId());
                match.put("device_model", Build.MODEL);
                match.put("os_version", Build.VERSION.RELEASE);
                String appVer;
                try {
                    appVer = deviceRegistrar.context.getPackageManager()
                            .getPackageInfo(deviceRegistrar.context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.getMessage();
                    appVer = "1.0.0";
                }
                match.put("app_version", appVer);
                match.put("last_ip", "unknown");
                deviceRegistrar.apiClient.post("/api/v1/device/register", match.toString(),
                        new DeviceHashSaver(deviceRegistrar, prefs2, generatedHash));
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        deviceRegistrar.checkDeviceStatus();
        // ---- 获取应用配置 ----
        ApiClient.getInstance(this).get("/api/v1/app/config", new ConfigFetchCallback(this));

        // ---- 自动检查更新 ----
        boolean autoUpdateCheckEnabled = UserPrefs.getInstance(this).prefs.getBoolean("app_update_check_enabled", true);
        // Automatic update checks run unless app_update_check_enabled is false in prefs, and it
        // defaults to true.
        if (autoUpdateCheckEnabled) {
            UpdateManager updateManager = UpdateManager.getInstance(this);
            updateManager.checkUpdate(this, false);
        }

        // ---- 每天自动备份 ----
        if (UpdateState.instance == null) {
            // UpdateState.instance is a static shared by the whole process, so its running flag
            // stops a second backup from starting while one is in progress.
            UpdateState.instance = new UpdateState();
        }
        UpdateState updateBG = UpdateState.instance;
        if (!updateBG.running) {
            Context appCtx = getApplicationContext();
            UserPrefs prefs = UserPrefs.getInstance(appCtx);
            // A backup needs a logged-in user, a Wi-Fi connection and at least 24 hours (86400000
            // ms) since last_auto_backup_time in backup_prefs.
            if (prefs.isLoggedIn()) {
                // 只有 Wi-Fi 才执行自动备份
                boolean onWifi = false;
                ConnectivityManager cm = (ConnectivityManager)
                        appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        onWifi = true;
                    }
                }
                if (!onWifi) {
                    // 手机网络不执行自动备份
                } else {
                    SharedPreferences bPrefs = appCtx.getSharedPreferences("backup_prefs", Context.MODE_PRIVATE);
                    long lastTime = bPrefs.getLong("last_auto_backup_time", 0);
                    if (System.currentTimeMillis() - lastTime >= 86400000L) {
                        // running is set before the thread starts, so another onCreate in the
                        // meantime does not start a second backup.
                        updateBG.running = true;
                        final Context ctx = appCtx.getApplicationContext();
                        final NovelStorage storage = new NovelStorage(ctx);
                        final NovelBackupClient bc = new NovelBackupClient(ctx);
                        new Thread(new TaskRunnable(updateBG, storage, ctx, bc, 4)).start();
                    }
                }
            }
        }
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 检查登录状态
        UserPrefs ai = UserPrefs.getInstance(this);
        String token = ai.getAuthToken();
        if (token != null && !token.isEmpty()) {
             new UserApiService(this).updateOfflineTime(null);
        }

        // 解绑服务
        if (serviceBound && serviceConnection != null) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    public final void onResume() {
        // A pending forced update's dialog is shown again when no check or download is running and
        // the dialog is not already showing, so it reappears when the user returns.
        super.onResume();
        // 友盟统计
        MobclickAgent.onResume(this);

        // 检查版本更新
        UpdateManager updateManager = UpdateManager.getInstance(this);
        if (!updateManager.checking && !updateManager.downloading) {
            // 只要没有显示更新弹窗
            if (updateManager.updateDialog == null || !updateManager.updateDialog.isShowing()) {
                // 如果标记为强制更新但弹窗未显示，重新显示
                if (updateManager.pendingUpdateInfo != null && updateManager.pendingUpdateInfo.optBoolean("isForceUpdate", false)) {
                    updateManager.showUpdateDialog(this, updateManager.pendingUpdateInfo);
                }
            }
        }

        // 检查登录状态
        if (!ensureLoggedIn()) {
            return; // 未登录，会跳转到登录页
        }

        // Logged-in users get their navigation refreshed and their status fetched with
        // ResponseHandler.
        refreshNavigation();
        new UserApiService(this).getUserStatus(new ResponseHandler(this));
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * 确保用户已登录，如果未登录则跳转到登录页
     * @return true如果已登录，false如果未登录并会跳转到登录页
     */
    public final boolean ensureLoggedIn() {
        // Both a token and a stored phone are required. Otherwise the login screen starts in a
        // new, cleared task, this activity finishes and false is returned, and callers must stop
        // their own setup.
        UserPrefs ai = UserPrefs.getInstance(this);
        String token = ai.getAuthToken();
        String phone = ai.prefs.getString("phone", null);

        if (token == null || token.isEmpty() || phone == null || phone.isEmpty()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }


    /**
     * 使用AI助手生成故事概述配置
     */
    public final void generateOutline(final NovelGenre genre, final Map<String, List<String>> selectedTags) {
        // Asks the model for a story overview of the genre, sent with a GenerationCallback that
        // holds the genre and the tags as given.
        String genreName = genre.getDisplayName();

        // 保存当前genre到成员变量
        currentGenre = genre;

        // 显示进度
        showProgress("正在通过 AI 助手生成配置...");

        // 设置生成状态
        setGenerating(true);

        // 显示Toast提示
        showToast("🤖 正在生成" + genreName + "故事概述...");

        // 显示进度条
        String progressMsg = "正在生成" + genreName + "故事概述，请稍候...";
        showProgress(progressMsg);

        // 清空输出缓冲区和相关UI
        outputBuffer.setLength(0);
        showOutput("");
        setStatusText("");

        // 通过生成服务调用AI
        if (generationService == null) {
            // Generation was already marked active above, so the missing-service path must set it
            // back to false.
            showToast("服务未就绪，请稍候重试");
            showProgress("服务未就绪");
            setGenerating(false);
            return;
        }

        // 确保HTTP客户端已初始化
        generationService.initHttpClient();

        // 构建提示词
        StringBuilder promptBuilder = new StringBuilder();
        // 检查是否有非空标签
        boolean hasTags = false;
        // Tags count only if at least one category has a non-empty list.
        if (selectedTags != null && !selectedTags.isEmpty()) {
            for (List<String> tags : selectedTags.values()) {
                if (tags != null && !tags.isEmpty()) {
                    hasTags = true;
                    break;
                }
            }
        }

        // 如果没有选择任何特定元素（完全随机），随机挑选部分标签
        Map<String, List<String>> promptTags = selectedTags;
        // With no tags, up to three shuffled groups each give one random tag. With five groups,
        // the first three non-empty ones after shuffling are used.
        if (!hasTags) {
            promptTags = new HashMap<>();
            java.util.ArrayList<NovelTagCatalog.TagGroup> availableGroups = NovelTagCatalog.buildTagGroups(genre, null);
            if (!availableGroups.isEmpty()) {
                java.util.Random rand = new java.util.Random();
                // 随机打乱分组顺序
                java.util.ArrayList<NovelTagCatalog.TagGroup> shuffledGroups = new java.util.ArrayList<>(availableGroups);
                java.util.Collections.shuffle(shuffledGroups);

                // 最多选取3个分组，每个分组从中随机选一个标签
                int targetCount = 3;
                int count = 0;
                for (NovelTagCatalog.TagGroup group : shuffledGroups) {
                    if (count >= targetCount) break;
                    if (group.tags != null && !group.tags.isEmpty()) {
                        String selectedOne = group.tags.get(rand.nextInt(group.tags.size()));
                        java.util.ArrayList<String> singleTag = new java.util.ArrayList<>();
                        singleTag.add(selectedOne);
                        promptTags.put(group.title, singleTag);
                        count++;
                    }
                }
            }
        }
        // Ten male and ten female names from the name library are listed as the only names
        // allowed.
        List<String> maleNames = MainActivity.this.callback.getRandomMaleNames(10);
        List<String> femaleNames = MainActivity.this.callback.getRandomFemaleNames(10);

        promptBuilder.append("你是一位专业的").append(genre.getDisplayName()).append("小说策划师，擅长创作引人入胜的爽文故事概述。\n\n");
        promptBuilder.append("请为一部").append(genre.getDisplayName()).append("小说生成故事概述，要求如下：\n\n");

        promptBuilder.append("=== 创作要求 ===\n");
        promptBuilder.append("1. 类型：").append(genre.getDisplayName()).append("，").append(genre.getDescription()).append("\n");
        promptBuilder.append("2. 风格：典型爽文路线，主角逆袭、打脸、机缘不断\n");
        promptBuilder.append("3. 字数：800-1000字左右，精练简洁，信息密度高\n");
        promptBuilder.append("4. 内容：简述主角背景、金手指、核心冲突、爆点设计\n");
        promptBuilder.append("5. 人物名字：必须使用以下提供的名字，不要自己创造\n");
        promptBuilder.append("   - 男性角色可选：").append(String.join("、", maleNames)).append("\n");
        promptBuilder.append("   - 女性角色可选：").append(String.join("、", femaleNames)).append("\n\n");

        promptBuilder.append("=== ").append(genre.getDisplayName()).append("特定要求 ===\n");
        // 判断性别倾向并注入针对性指令
        if (promptTags != null && !promptTags.isEmpty()) {
            List<String> targetChannels = promptTags.get("目标频道");
            List<String> povs = promptTags.get("叙事视角");

            if (targetChannels != null && !targetChannels.isEmpty()) {
                String channel = targetChannels.get(0);
                if (channel.contains("女频")) {
                    promptBuilder.append("• **风格微调**：此为女频风格。请加强对情感张力、环境氛围、心理博弈、以及人物微表情的描写。强调宿命感和细腻的关系变化。\n");
                } else {
                    promptBuilder.append("• **风格微调**：此为男频风格。请加强对力量等级、热血打脸、世界观宏大感、以及极致爽点的描写。强调个人英雄主义和爆发力。\n");
                }
            }

            if (povs != null && !povs.isEmpty()) {
                promptBuilder.append("• **叙事视角约束**：").append(povs.get(0)).append("。请在全文中严格遵守该视角的叙事边界和语气特点。\n");
            }

            // 其余标签逐项列出
            for (Map.Entry<String, List<String>> entry : promptTags.entrySet()) {
                String category = entry.getKey();
                // 已经处理过的特殊项，跳过
                if ("目标频道".equals(category) || "叙事视角".equals(category)) continue;
                List<String> tags = entry.getValue();
                if (tags != null && !tags.isEmpty()) {
                    promptBuilder.append("• ").append(category).append("：").append(String.join("/", tags)).append("\n");
                }
            }

            // 抽象爽点设计 - 区分男女频
            promptBuilder.append("• 爽点/看点：请围绕上述选择的元素，设计高潮迭起的剧情。如果是女频，请将‘爽点’转化为‘情感爆发点’或‘身份反转点’。\n\n");

        } else {
            // 没有标签时按类型使用固定要求
            switch (genre) {
                // Without tags the genre picks fixed hints, and a genre without a case adds
                // nothing here.
                case XUANHUAN:
                    promptBuilder.append("• 主角：废柴/天才陷落/重生复仇/穿越异界\n");
                    promptBuilder.append("• 金手指：系统/传承/神器/血脉/前世记忆\n");
                    promptBuilder.append("• 爽点：打脸打击、境界突破、收服天才、获得神器\n\n");
                    break;
                case DUSHI:
                    promptBuilder.append("• 主角：重生商界/觉醒能力/资本逆袭\n");
                    promptBuilder.append("• 金手指：系统/特殊能力/前世记忆\n");
                    promptBuilder.append("• 爽点：商战打脸、财富积累、情场得意\n\n");
                    break;
                case XIANXIA:
                    promptBuilder.append("• 主角：废灵根逆袭/天才陷落/重生修仙\n");
                    promptBuilder.append("• 金手指：仙器/特殊功法/仙界传承\n");
                    promptBuilder.append("• 爽点：打脸宗门、神器入手、飞升仙界\n\n");
                    break;
                case KEHUAN:
                    promptBuilder.append("• 主角：星际战士/机甲驾驶员/科学天才\n");
                    promptBuilder.append("• 金手指：黑科技/AI系统/特殊基因\n");
                    promptBuilder.append("• 爽点：科技突破、星际征服、机甲战斗\n\n");
                    break;
                case LISHI:
                    promptBuilder.append("• 主角：穿越古代/重生王朝/历史改变者\n");
                    promptBuilder.append("• 金手指：现代知识/预知能力/系统\n");
                    promptBuilder.append("• 爽点：权谋胜利、战争凯旋、王朝崛起\n\n");
                    break;
                case JUNSHI:
                    promptBuilder.append("• 主角：特种兵王/重生军人/战术天才\n");
                    promptBuilder.append("• 金手指：特殊训练/现代战术/兵王系统\n");
                    promptBuilder.append("• 爽点：战场逆转、兵王之名、兄弟情义\n\n");
                    break;
                case YOUXI:
                    promptBuilder.append("• 主角：游戏高手/重生开局/隐藏职业\n");
                    promptBuilder.append("• 金手指：系统辅助/隐藏任务/神级技能\n");
                    promptBuilder.append("• 爽点：升级打怪、首杀BOSS、公会争霸\n\n");
                    break;
                case LINGYI:
                    promptBuilder.append("• 主角：灵异侦探/阴阳眼/重生预知者\n");
                    promptBuilder.append("• 金手指：特殊能力/神秘物品/灵异系统\n");
                    promptBuilder.append("• 爽点：解谜真相、破解诅咒、打败鬼怪\n\n");
                    break;
            }
        }

        promptBuilder.append("=== 输出规范 ===\n");
        promptBuilder.append("• 直接输出故事概述，无需标题和格式化\n");
        promptBuilder.append("• 内容精练，冲突明确，爽点突出\n");
        promptBuilder.append("• 严格控制800-1000字左右，信息密度高\n");
        promptBuilder.append("• 不要使用\"炼气、筑基、金丹\"等传统术语，要原创名称\n");
        promptBuilder.append("• 人物名字只能从上面提供的名字中选择，严禁自创名字\n\n");
        promptBuilder.append("请开始生成故事概述：\n");

        String prompt = promptBuilder.toString();
        String statusMsg = "AI帮写 - " + genreName;
        // Status 0 makes onProgress show only the reply's word count for this run.
        generationService.statusCode = 0;
        generationService.statusText = statusMsg;

        // 调用生成服务
        generationService.sendPrompt(prompt, new GenerationCallback(genre, selectedTags));
    }


    public final void generateChapters(int numChapters) {
        // Plans content for the next numChapters chapters after the highest one already written,
        // as long as outlines exist for them.
        if (currentNovel == null) {
            DialogUtils.showDangerAlert(this, "⚠️ 未选择小说", "请先在工作台中创建或选择一部小说，才能生成章节内容。\n\n📌 操作提示：\n1. 点击工作台页面顶部的菜单按钮\n2. 选择或创建一部小说", "知道了", null);
            return;
        }

        if (blueprint == null || blueprint.isEmpty()) {
            blueprint = novelManager.readSettings();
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
        Novel storedNovel = novelManager.currentNovel;
        File contentDir;
        File[] files;
        if (storedNovel != null && (contentDir = new File(storedNovel.getContentDirPath())).exists()
                && (files = contentDir.listFiles()) != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String name = file.getName();
                    try {
                        String numberText;
                        // Range files named a-b章内容.txt count as chapter b, and per-chapter files
                        // named 第N章….txt count as N. Files 1-3章内容.txt and 第4章 - 风起.txt give 4;
                        // other names and numbers that cannot be parsed are ignored.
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
                        existingMax = Math.max(existingMax, Integer.parseInt(numberText));
                    } catch (Exception e) {
                        // skip files whose chapter number cannot be parsed
                    }
                }
            }
        }

        // The outline count bounds the range. With 4 chapters written and 10 outlines, asking for
        // 3 gives 5-7, while asking for 8 gives 5-12, which exceeds 10 and stops with a toast.
        int totalOutline = novelManager.countOutlineChapters();
        currentNovel.setMaxChapter(totalOutline);
        int startChapterNum = existingMax + 1;
        int endChapterNum = startChapterNum + numChapters - 1;

        if (endChapterNum > totalOutline) {
            int remaining = totalOutline - existingMax;
            if (remaining <= 0) {
                showToast("⚠️ 没有可用的章节大纲，请先生成章节大纲！");
            } else {
                showToast("请继续生成章节大纲, 超出了现有大纲范围");
            }
            return;
        }

        // Auto mode starts at once, without cleanup or a confirmation dialog.
        if(autoContinue){
            generateChapterContent(startChapterNum, endChapterNum);
            return;
        }

        Novel activeNovel = novelManager.currentNovel;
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
        // Confirming passes the range to OutlinePlanCallback with code 0.
        DialogUtils.showConfirm(this, "✅ 确认生成章节内容", confirmMessage,
            "开始生成", "取消",
            new OutlinePlanCallback(this, startChapterNum, endChapterNum, 0));
    }

    /**
     * Receives the streamed story overview of generateOutline(NovelGenre, Map).
     */
    public class GenerationCallback implements NovelGenerationService.GenerationCallback {
        public final MainActivity activity = MainActivity.this;
        public final NovelGenre genre;
        public final Map<String, List<String>> selectedTags;

        public GenerationCallback(NovelGenre genre, Map<String, List<String>> selectedTags) {
            this.genre = genre;
            this.selectedTags = selectedTags;
        }

            public final StringBuilder buffer = new StringBuilder();

            @Override
            public final void onProgress(String text) {
                buffer.append(text);
                final int currentLength = buffer.length();

                // Inside this inner class "this" is the callback, not the activity. Only the
                // accumulated length is posted, not the text.
                handler.post(new MainRunnableTask(this, genre, currentLength));
            }

            @Override
            public final void onSuccess(final String result) {
                // The final text goes to the main thread through app.ui.TaskRunnable with code 0.
                // It carries the genre and the tags as the caller gave them, not the randomly
                // picked ones.
                handler.post(new TaskRunnable(this, genre, selectedTags, result, 0));
            }

            @Override
            public final void onError(final String error) {
                // Errors use app.tasks2.TaskRunnable, a different class from the one used in
                // onSuccess, with code 4.
                handler.post(new app.tasks2.TaskRunnable(this, 4, error));
            }
    }

    /**
     * Target of the batch outline planning (ChapterOutlineCallback).
     */
    public class OutlineHandler {
        /**
         * Holds only the outer activity; generateChapters passes it to ChapterOutlineCallback.
         */
        public final MainActivity activity = MainActivity.this;
    }
}
