package com.welvalia.generator;

import app.blueprint.BlueprintParser;
import app.storage.ChapterFileNames;
import app.task.BaseActivity;
import app.ui.MainActivityRunnable;
import app.ui.MainServiceConnection;
import app.ui.MainUiUpdater;
import app.ui.UpdateDownloadCallback;
import app.ui2.ChapterOutlineCallback;
import app.ui2.ChapterRecord;
import app.ui2.ClientState;
import app.ui2.DialogUtils;
import app.ui2.NovelStorage;
import app.ui2.OutlineListener;
import app.ui2.PlotPacingBuilder;
import app.ui2.UserPrefs;
import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends BaseActivity {

    public NovelGenerationService generationService;
    public ClientState outlineStore;
    public NovelStorage novelManager;
    public UserPrefs chapterGenerator;

    public int batchCount = 1, batchSize = 3, batchStart = 1;
    public boolean busy = false;
    public StringBuilder outputBuffer = new StringBuilder();
    public Novel currentNovel;
    public String blueprint; // 当前小说的蓝图
    public ArrayList novelList;
    public int selectedIndex = -1;
    public int chapterCount = 0;

    // 新建项目设置
    public String customRequirements;
    public NovelGenre currentGenre;

    public MainServiceConnection serviceConnection;
    public static boolean debugMode = false;
    public String lastMessage;

    /**
     * Each call handles the chapter at batchCount. If its outline is already stored, the chapter
     * itself is requested. Otherwise outlines are requested for up to ten chapters starting there.
     * Once batchCount passes batchSize, the run is reported.
     */
    public final void generateChapters() {
        // 当前范围已全部生成完毕
        if (batchCount > batchSize) {
            // batchSize is the inclusive end chapter, so a range of 5 to 12 reports 12 - 5 + 1 = 8
            // chapters.
            int chaptersGenerated = batchSize - batchStart + 1;
            final int finalChapters = chaptersGenerated;
            runOnUiThread(new MainActivityRunnable(this, finalChapters, 0));
            reportNovel();
            return;
        }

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
            // Starting at 95 in a 100-chapter book gives 95 to 100.
            int endChapter = Math.min(startChapter + 10 - 1,
                    currentNovel != null ? currentNovel.getTotalChapters() : chapterCount);

            // 构建历史大纲上下文（前 20 章）
            ArrayList<ChapterRecord> recentChapters = new ArrayList<>();
            // Up to the 20 preceding chapters are sent as context. Starting at 25 gives chapters 5
            // to 24, and starting at 3 gives 1 to 2. Chapters with no stored outline are skipped.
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
            final OutlineListener tempCallback = new OutlineListener() {};

            StringBuilder promptBuilder = new StringBuilder()
                .append("你是一位网络文学顶层架构师。请根据以下《基础设定蓝图》，为小说第 ").append(startChapter).append(" 到 ").append(endChapter).append(" 章进行精确的剧情规划。\n\n");

            promptBuilder.append("【基础设定蓝图】\n")
                .append(activeBlueprint).append("\n\n");

            // Titles from every stored outline are listed, including chapters after this window,
            // so no title already in use is repeated. HashMap iteration order is unspecified, so
            // the list order can vary.
            ArrayList<String> titleList = new ArrayList<>();
            for (ChapterRecord info : chapterInfoMap.values()) {
                titleList.add(info.title);
            }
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

            String perspective = BlueprintParser.getNarrativePerspective(activeBlueprint);
            String channel = BlueprintParser.getChannel(activeBlueprint);

            promptBuilder.append("   - **叙事视角锁定**：");
            // Only an exact match selects first person. Any other value, including null, falls
            // through to third person.
            if ("第一人称".equals(perspective)) {
                promptBuilder.append("【叙事视角死令】本小说必须完全以‘第一人称（我）’写作。剧情规划描述中严禁出现主角姓名指代主角，必须使用‘我’，并严格限制在‘我’的观察范围和心理波动内。\n");
            } else {
                promptBuilder.append("【叙事视角死令】本小说为‘第三人称’写作。剧情规划描述中严禁出现‘我’，必须使用主角姓名或‘他/她’。\n");
            }

            promptBuilder.append("   - **频道审美对齐**：");
            // Only an exact match selects the female channel. Anything else gets the male-channel
            // direction.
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

            pipeline.sendPrompt(aiPrompt, new ChapterOutlineCallback(
                    startChapter, endChapter, chapterInfoMap,
                    outlineDir, tempCallback, 1, aiPrompt, pipeline));
        }
    }

    /**
     * A blank or whitespace-only prompt is rejected with a toast. A preset genre skips the genre
     * choice dialog.
     */
    public final void createNovel(final String storyPrompt, final androidx.activity.b_2 callback) {
        final NovelGenre genre = currentGenre;

        if (storyPrompt == null || storyPrompt.trim().isEmpty()) {
            showToast("请输入故事概述提示词");
            return;
        }

        final String trimmedPrompt = storyPrompt.trim();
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
        // An inverted range is ignored without notice. When start equals end, a single chapter is
        // generated.
        if (start > end) return;
        batchStart = start;
        batchSize = end;
        // Generation restarts at the first chapter of the range, not where a previous run stopped.
        batchCount = start;
        String.format("范围: 第 %d-%d 章, 当前待生成: %d", start, batchSize, batchCount);
        generateChapters();
    }

    /**
     * Selection priority is the current novel matched by path, then the last selected name from
     * preferences, then the first novel in the list.
     */
    public final void reloadNovels() {
        novelList = novelManager.listNovels();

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
                    // The fresh instance from the new list replaces the old reference, so later
                    // calls see reloaded data.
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
                // An empty saved name means nothing was saved. The first novel with a matching
                // name wins.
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
                switchNovel((Novel) novelList.get(0), false);
                ((Novel) novelList.get(0)).getNovelName();
            } else {
                switchNovel(currentNovel, false);
                currentNovel.getNovelName();
            }
        }
        novelList.size();
    }

    /**
     * A null argument does nothing. Removing a novel that is not current only refreshes the list.
     */
    public final void removeNovel(Novel novel) {
        if (novel == null) {
            return;
        }
        if (currentNovel != null && currentNovel.getNovelPath().equals(novel.getNovelPath())) {
            reloadNovels();
            if (!novelList.isEmpty()) {
                switchNovel((Novel) novelList.get(0), false);
                showToast("已切换到《" + ((Novel) novelList.get(0)).getNovelName() + "》");
            } else {
                // Besides the activity's own reference, the storage's current novel and the cached
                // blueprint are cleared here.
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
}
