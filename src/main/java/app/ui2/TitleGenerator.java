/*
 * Asks a text-generation service for one chapter title, checks the reply, and on acceptance
 * records it and requests that chapter's outline. generateTitle builds the title prompt and sends
 * it. Its anonymous ResultCallback either calls generateTitle again with attempt + 1 (service
 * retry, empty reply, rejected title) or, for an accepted title, merges it into titles.txt under
 * historyDir and builds the outline prompt. The outline request reads its inputs from the
 * GenerationTask that callback must be, and its reply reaches a TitledCallback through
 * TitleResultAdapter. When attempts run out, a failure message is posted to the task's listener on
 * the UI thread.
 */
package app.ui2;

import app.task.DispatchRunnable;
import app.backup.BackupIo;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;
import app.files.ChapterFileNames;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 标题生成器
 * 负责生成章节标题，标题通过校验后继续生成章节大纲
 */
public final class TitleGenerator {

    /**
     * 标题生成回调接口
     */
    public interface TitleCallback {
        /**
         * Implemented by TitledCallback, which receives the outline reply together with the
         * accepted title; TitleResultAdapter converts empty replies into onRetry before they get
         * here.
         */
        void onSuccess(String title);
        void onRetry(String error);
        void onProgress(String message);
    }

    /**
     * 标题生成后的续接流程接口
     */
    public interface AsyncContinuation {
    }

    /**
     * 接收生成结果的界面监听接口
     */
    public interface GenerationListener {
    }

    /**
     * AI 响应结果回调接口
     */
    public interface ResultCallback {
        /**
         * The anonymous implementation in generateTitle drives the retry chain, while
         * TitleResultAdapter forwards to a TitleCallback; both reach the service wrapped in
         * GenerationServiceCallback.
         */
        void onProgress(String message);
        void onRetry(String error);
        void onSuccess(String response);
    }

    /**
     * 为指定章节生成标题
     * @param novelSetting 小说设定
     * @param chapterNum 当前章节号
     * @param totalChapters 总章节数
     * @param previousSummary 前面章节的摘要（可选）
     * @param callback 标题生成后的续接流程
     */
    public static void generateTitle(NovelGenerationService service, NovelGenre novelGenre, String novelSetting, int chapterNum, 
                                  int totalChapters, String previousSummary,
                                  List<String> usedTitles, File historyDir, int attempt, int maxRetries, AsyncContinuation callback) {
        // Stops the retry chain. Every failed request, empty reply or rejected title comes back
        // here with attempt + 1, so at most maxRetries - attempt requests are sent; with
        // maxRetries <= attempt no request is made at all. The cast requires callback to be a
        // GenerationTask.
        if (attempt >= maxRetries) {
            // The listener comes from the task rather than from a parameter, so failure is
            // reported to whoever owns the GenerationTask; runOnUiThread keeps the listener call
            // on the activity's UI thread.
            MainActivity.OutputTarget listener = ((GenerationTask) callback).listener;
            MainActivity activity = listener.activity;
            activity.runOnUiThread(new DispatchRunnable(listener, 3, "标题生成失败: 超过最大重试次数"));
            return;
        }

        // 构建标题生成提示词
        StringBuilder prompt = new StringBuilder();
        // Sections are appended in a fixed order: role, task, setting, optional summary, banned
        // used titles, pacing, rules, output format. The rules here describe the checks in
        // onSuccess below, so changing one without the other leaves the prompt asking for
        // something the check does not enforce.
        prompt.append("你是一位专业的网文标题创作专家，擅长创作简洁有力、有画面感的章节标题。\n\n");
        
        prompt.append("【任务】\n");
        prompt.append("为第").append(chapterNum).append("章创作一个高质量的章节标题。\n\n");
        
        prompt.append("【小说设定】\n").append(novelSetting).append("\n\n");
        
        // 添加前文摘要（如果有）
        if (previousSummary != null && !previousSummary.isEmpty()) {
            // A null or empty summary omits the whole section, not just its text.
            prompt.append("【前文摘要】\n").append(previousSummary).append("\n\n");
        }
        
        // 添加已使用标题（防止重复）
        if (usedTitles != null && !usedTitles.isEmpty()) {
            prompt.append("【已使用标题（禁止重复）】\n");
            for (String usedTitle : usedTitles) {
                // Each used title is listed one per line as "- title"; a null or empty list omits
                // the section.
                prompt.append("- ").append(usedTitle).append("\n");
            }
            prompt.append("\n");
        }
        
        // 添加剧情进度感知
        prompt.append(PlotPacingBuilder.buildPacingDirective(chapterNum, totalChapters, novelGenre));
        prompt.append("\n");
        
        prompt.append("【标题创作要求】\n");
        prompt.append("1. 标题长度：2-8个字\n");
        prompt.append("2. 标题风格：简洁有力、有画面感、体现核心冲突\n");
        prompt.append("3. 标题格式：直接输出标题，不要加引号或【标题】标记\n");
        prompt.append("4. 标题内容：\n");
        prompt.append("   - 优先使用具体场景、动作、物品命名\n");
        prompt.append("   - 避免抽象概念（如：命运、抉择、觉醒）\n");
        prompt.append("   - 避免AI套路化词汇（如：之门、之谜、之劫、之变、之殇）\n");
        prompt.append("   - 避免使用\"之\"字结尾的词汇\n");
        prompt.append("5. 标题示例：\n");
        prompt.append("   - ✅ 好标题：青云峰试剑、夜闯禁地、张三拜师、断剑重铸\n");
        prompt.append("   - ❌ 差标题：命运之门、觉醒之谜、突破之劫、抉择之路\n");
        prompt.append("6. 禁止重复：标题必须与已使用标题完全不同\n");
        prompt.append("7. 禁止相似：标题不能与已使用标题过于相似（如：石碑裂痕 vs 石碑裂缝）\n\n");
        
        prompt.append("【输出格式】\n");
        prompt.append("直接输出标题，不要加任何其他文字或标记。\n\n");

        // 调用AI生成标题
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onProgress(String message) {}

            @Override
            public void onRetry(String error) {
                // The error text is not inspected; every service-reported error costs one attempt
                // and restarts with identical arguments, so the same prompt is rebuilt.
                generateTitle(service, novelGenre, novelSetting, chapterNum, totalChapters, previousSummary,
                            usedTitles, historyDir, attempt + 1, maxRetries, callback);
            }

            @Override
            public void onSuccess(String response) {
                // A null or empty reply costs an attempt exactly like a rejected title.
                if (response == null || response.isEmpty()) {
                    generateTitle(service, novelGenre, novelSetting, chapterNum, totalChapters, previousSummary,
                                usedTitles, historyDir, attempt + 1, maxRetries, callback);
                    return;
                }
                
                // 清理结果
                String title = response.replace("\"", "").replace("“", "").replace("”", "").replace("【标题】", "").trim();
                
                // 验证标题
                boolean isValid = true;
                
                // 检查长度
                if (title == null || title.isEmpty() || title.length() < 2 || title.length() > 8) {
                    isValid = false;
                } else {
                    // 检查AI套路词汇
                    String[] aiPhrases = {"之门", "之谜", "之秘", "之劫", "之变", "之殇", "命运", "抉择", "转折", "之路", "之始"};
                    for (String phrase : aiPhrases) {
                        if (title.contains(phrase)) {
                            isValid = false;
                            break;
                        }
                    }
                    
                    // 检查重复
                    if (isValid) {
                        if (usedTitles != null && usedTitles.contains(title)) {
                            isValid = false;
                        } else if (usedTitles != null) {
                            // 相似度检查
                            for (String used : usedTitles) {
                                if (title.equals(used)) {
                                    isValid = false;
                                    break;
                                }
                                // 长度相近时计算编辑距离，距离不超过1视为过于相似
                                if (Math.abs(title.length() - used.length()) <= 2) {
                                    int titleLength = title.length();
                                    int usedLength = used.length();
                                    // Levenshtein table: distance[row][col] is the fewest
                                    // single-char insertions, deletions or substitutions turning
                                    // the first row chars of title into the first col chars of
                                    // used; row 0 and column 0 hold the cost of building from
                                    // empty.
                                    int[][] distance = new int[titleLength + 1][usedLength + 1];
                                    for (int row = 0; row <= titleLength; row++) {
                                        distance[row][0] = row;
                                    }
                                    for (int col = 0; col <= usedLength; col++) {
                                        distance[0][col] = col;
                                    }
                                    for (int row = 1; row <= titleLength; row++) {
                                        for (int col = 1; col <= usedLength; col++) {
                                            if (title.charAt(row - 1) == used.charAt(col - 1)) {
                                                distance[row][col] = distance[row - 1][col - 1];
                                            } else {
                                                distance[row][col] = Math.min(Math.min(distance[row - 1][col], distance[row][col - 1]),
                                                        distance[row - 1][col - 1]) + 1;
                                            }
                                        }
                                    }
                                    // Distance 1 rejects, e.g. 石碑裂痕 vs 石碑裂缝 (one substitution) or
                                    // 夜闯禁地 vs 夜闯禁林; 夜闯禁地 vs 夜探禁林 has distance 2 and passes.
                                    if (distance[titleLength][usedLength] <= 1) {
                                        isValid = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (!isValid) {
                    // Rejected titles are neither added to usedTitles nor mentioned in the next
                    // prompt; the retry only spends an attempt.
                    generateTitle(service, novelGenre, novelSetting, chapterNum, totalChapters, previousSummary,
                                usedTitles, historyDir, attempt + 1, maxRetries, callback);
                } else {
                    // 保存标题到独立的titles.txt文件
                    HashMap<Integer, String> newTitles = new HashMap<>();
                    // Keyed by chapter number, so putAll below replaces any title already stored
                    // for this chapter.
                    newTitles.put(chapterNum, title);
                    // Saving is skipped when historyDir is null or does not exist. The file is
                    // rewritten rather than appended, so the titles already in it must be loaded
                    // and merged first or they would be lost.
                    if (historyDir != null && historyDir.exists() && !newTitles.isEmpty()) {
                        HashMap<Integer, String> allTitles = ChapterFileNames.loadTitles(historyDir);
                        allTitles.putAll(newTitles);
                        File titlesFile = new File(historyDir, "titles.txt");
                        try (BufferedWriter writer = new BufferedWriter(new FileWriter(titlesFile, false))) {
                            ArrayList<Integer> chapters = new ArrayList<>(allTitles.keySet());
                            Collections.sort(chapters);
                            for (Integer chapter : chapters) {
                                // One line per chapter in ascending order, written as
                                // chapter:title, e.g. 3:夜闯禁地.
                                writer.write(chapter + ":" + allTitles.get(chapter));
                                writer.newLine();
                            }
                        } catch (IOException e) {
                            // 写入失败时忽略，继续生成大纲
                        }
                    }

                    // 继续生成章节大纲
                    GenerationTask continuation = (GenerationTask) callback;
                    // The outline request takes its service, genre, setting, chapter number, total
                    // and summary from these GenerationTask fields, not from this method's
                    // parameters; only the accepted title comes from this call.
                    NovelGenerationService outlineService = continuation.service;
                    NovelGenre outlineGenre = continuation.genre;
                    String outlineSetting = continuation.title;
                    int outlineChapter = continuation.targetWords;
                    int outlineTotal = continuation.chapterCount;
                    String outlineSummary = continuation.prompt;
                    // Pairs the task with the accepted title so the outline handler receives both.
                    TitledCallback resultHandler = new TitledCallback(continuation, title);

                    // 构建动态大纲提示词（增加剧情进度感知）
                    StringBuilder outlinePrompt = new StringBuilder();
                    outlinePrompt.append("你是一位专业的网文大纲创作专家，擅长创作逻辑清晰、情节紧凑的章节大纲。\n\n");
                    
                    outlinePrompt.append("【任务】\n");
                    outlinePrompt.append("为第").append(outlineChapter).append("章创作章节大纲。\n\n");
                    
                    outlinePrompt.append("【章节标题】\n");
                    // The title appears twice: here as context and again in the required output
                    // header below.
                    outlinePrompt.append("第").append(outlineChapter).append("章 ").append(title).append("\n\n");
                    
                    outlinePrompt.append("【小说设定】\n").append(outlineSetting).append("\n\n");
                    
                    // 添加前文摘要（如果有）
                    if (outlineSummary != null && !outlineSummary.isEmpty()) {
                        outlinePrompt.append("【前文摘要】\n").append(outlineSummary).append("\n\n");
                    }
                    
                    // 注入剧情进度规划（基于当前章节进度）
                    outlinePrompt.append(PlotPacingBuilder.buildPacingDirective(outlineChapter, outlineTotal, outlineGenre));
                    
                    // 叙事视角约束
                    String perspective = BackupIo.detectPerspective(outlineSetting);
                    if ("第一人称".equals(perspective)) {
                        outlinePrompt.append("\n【叙事视角死令】本章节大纲必须完全以‘第一人称（我）’视角展开。严禁出现主角的名字，必须以‘我’的视角观察冲突和行动。\n");
                    } else {
                        outlinePrompt.append("\n【叙事视角死令】本章节大纲必须完全以‘第三人称’视角展开，严禁出现‘我’。\n");
                    }
                    
                    outlinePrompt.append("\n【大纲创作要求】\n");
                    outlinePrompt.append("1. 大纲结构：\n");
                    outlinePrompt.append("   - 【章节定位】：...\n");
                    outlinePrompt.append("   - 【主要事件】：...\n");
                    outlinePrompt.append("   - 【关键冲突】：...\n");
                    outlinePrompt.append("   - 【角色互动】：...\n");
                    outlinePrompt.append("   - 【剧情推进】：...\n");
                    outlinePrompt.append("   - 【伏笔埋设】：...\n");
                    outlinePrompt.append("2. 内容要求：严格遵守上方的【剧情节拍器】红线。推进主线，逻辑清晰，场景多样。注意在合适的位置添加章节转场，限制章节之间大跨度跳跃，章节之间需要衔接。\n\n");
                    
                    outlinePrompt.append("【输出格式】\n");
                    outlinePrompt.append("严格按照以下格式输出：\n\n");
                    outlinePrompt.append("第").append(outlineChapter).append("章 ").append(title).append("\n");
                    outlinePrompt.append("【章节定位】...\n");
                    outlinePrompt.append("【主要事件】...\n");
                    outlinePrompt.append("【关键冲突】...\n");
                    outlinePrompt.append("【角色互动】...\n");
                    outlinePrompt.append("【剧情推进】...\n");
                    outlinePrompt.append("【伏笔埋设】...\n\n");

                    // 调用AI生成大纲
                    TitleResultAdapter adapter = new TitleResultAdapter(resultHandler);
                    // The outline reply passes through GenerationServiceCallback, then the adapter,
                    // then TitledCallback, which already holds the accepted title.
                    outlineService.sendPrompt(outlinePrompt.toString(), new GenerationServiceCallback(adapter));
                }
            }
        };
        // Only the title request is sent before returning; every later step, retries included,
        // runs inside resultCallback when the service reports back.
        service.sendPrompt(prompt.toString(), new GenerationServiceCallback(resultCallback));
        
    }
}
