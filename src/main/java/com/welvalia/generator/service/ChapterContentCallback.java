/*
 * Receives one chapter's streamed text from NovelGenerationService and turns it into progress
 * notifications, review checks and tracker updates. onProgress is called per chunk: it buffers the
 * text, recounts the chapter's characters and refreshes the notification, reading and writing
 * counters on the shared service object. onSuccess or onError then ends the chapter. onSuccess
 * checks for cancellation and error replies, runs text checks against the outline and previous
 * chapter, adds the chapter's length to the run total, and feeds the outline and text into the
 * history, plot-progress and character trackers before posting a StatusTask to the main handler.
 */
package com.welvalia.generator.service;

import app.generator.callback.ErrorTask;
import app.generator.callback.StatusTask;
import com.welvalia.generator.model.ContextInfo;
import app.backup.BackupIo;
import app.context.ChapterAnalyzer;
import app.context.CharacterTracker;
import app.ui2.GenerationRequest;
import memory.ContextStore;
import review.ChapterReviewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one chapter, so both builders and the constructor arguments belong to that
 * chapter alone; the counters that span the whole run live on the service.
 */
public final class ChapterContentCallback implements NovelGenerationService.GenerationCallback {
    /**
     * Chapter number given to the trackers in onSuccess: setCurrentChapter, the analyzer's index
     * and each StateEvent.
     */
    public final int chapterIndex;
    /**
     * Holds the non-empty chunks received so far; onProgress recounts its characters after every
     * chunk.
     */
    public final StringBuilder contentBuilder;
    public final String outline;
    public final String previousChapter;
    /**
     * Receives every chunk, including empty ones, before the emptiness check.
     */
    public final StringBuilder rawBuilder;
    /**
     * Shared service whose flags, counters, handler and trackers this callback reads and updates.
     */
    public final NovelGenerationService service;

    /**
     * Both builders start empty, so the character count shown during streaming begins at zero for
     * each new chapter.
     */
    public ChapterContentCallback(NovelGenerationService service, String outline, String previousChapter, int chapterIndex) {
        this.service = service;
        this.outline = outline;
        this.previousChapter = previousChapter;
        this.chapterIndex = chapterIndex;
        this.contentBuilder = new StringBuilder();
        this.rawBuilder = new StringBuilder();
    }

    @Override // com.welvalia.generator.service.NovelGenerationService.GenerationCallback
    public void onProgress(String chunk) {
        // Once cancellation is requested, later chunks are dropped: neither builder grows and the
        // notification stops changing.
        if (this.service.cancelRequested.get()) {
            return;
        }
        this.rawBuilder.append(chunk);
        if (!chunk.isEmpty()) {
            this.contentBuilder.append(chunk);
        }
        // The whole buffer is recounted rather than adding the chunk's count, so
        // currentChapterChars is overwritten with the chapter's running total and the cost of each
        // call grows with the chapter's length.
        service.currentChapterChars = BackupIo.countCharacters(this.contentBuilder.toString());
        int chapterChars = service.currentChapterChars;
        int previousChars = service.runCounter;
        int finalFirstChapter = service.firstChapter;
        int finalLastChapter = service.maxChapter;
        // Counts are inclusive on both ends: with firstChapter 3, currentChapter 5 and maxChapter
        // 10, generatedCount is 3 and totalChapters is 8.
        int generatedCount = service.currentChapter - finalFirstChapter + 1;
        int totalChapters = finalLastChapter - finalFirstChapter + 1;
        // The character figure adds runCounter, the total of chapters already finished in this
        // run, to the current chapter's count; 12000 finished plus 800 streamed gives 12800.
        String notificationText = String.format("", Integer.valueOf(finalFirstChapter), Integer.valueOf(this.service.maxChapter), Integer.valueOf(generatedCount), Integer.valueOf(totalChapters), Integer.valueOf(previousChars + chapterChars));
        // A sub-range that differs from the full range is shown separately
        if (service.pendingCount > 0 && service.errorCount > 0 && (service.pendingCount != finalFirstChapter || service.errorCount != finalLastChapter)) {
            // The sub-range form takes seven arguments, putting pendingCount and errorCount
            // between the full range and the counts; with a full range of 1 to 100 and a sub-range
            // of 10 to 20 the second check holds and this text is used.
            notificationText = String.format("",
                    Integer.valueOf(finalFirstChapter), Integer.valueOf(this.service.maxChapter),
                    Integer.valueOf(this.service.pendingCount), Integer.valueOf(this.service.errorCount),
                    Integer.valueOf(generatedCount), Integer.valueOf(totalChapters),
                    Integer.valueOf(previousChars + chapterChars));
        }
        // The last argument is false while a chapter is streaming; the idle text set in onError
        // and onSuccess passes true.
        this.service.updateNotification("章节内容生成中", notificationText, false);
        // Empty chunks and a missing listener skip the post; posting through mainHandler runs the
        // listener update on that handler's thread, with mode 1 marking a streamed chunk.
        if (this.service.stateListener != null && !chunk.isEmpty()) {
            this.service.mainHandler.post(new StatusTask(this, chunk, 1));
        }
    }

    @Override // com.welvalia.generator.service.NovelGenerationService.GenerationCallback
    public void onError(String error) {
        // The generating flag is cleared before any notification, so the service no longer reports
        // a run in progress once this error is handled.
        this.service.generating.set(false);
        // The chapter number is read now so the message notification names the chapter that
        // failed.
        int currentChapter = this.service.currentChapter;
        // The ongoing notification returns to the idle text, the same text onSuccess sets when a
        // chapter completes.
        this.service.updateNotification(
                "小说生成服务",
                "等待生成任务...",
                true
        );

        NovelGenerationService.showMessageNotification(
                this.service,
                "" + currentChapter + "",
                "生成出错,请重试"
        );

        // Only the error message is forwarded; the partial text in the builders is not sent to the
        // listener.
        if (this.service.stateListener != null) {
            this.service.mainHandler.post(new ErrorTask(this, error, 1));
        }
    }

    @Override // com.welvalia.generator.service.NovelGenerationService.GenerationCallback
    public void onSuccess(String result) {
        // After cancellation the finished text is neither checked, counted nor forwarded;
        // finishGeneration handles the shutdown instead.
        if (this.service.cancelRequested.get()) {
            this.service.finishGeneration();
            return;
        }
        this.service.generating.set(false);
        // Error responses from the API are passed on as errors
        if (result != null && (result.trim().startsWith("[Error:") || result.contains("HTTP 403") || result.contains("Access denied"))) {
            // An error reply goes to the listener as an ErrorTask with mode 0, returning before
            // the character count is added to runCounter.
            this.service.mainHandler.post(new ErrorTask(this, result, 0));
            return;
        }
        BackupIo.countCharacters(result);
        boolean statsEnabled = this.service.contextEnabled;
        // Everything in this block is wrapped so that a RuntimeException from the checks still
        // lets the character count, notifications and trackers below run.
        try {
        // The checks run only when context support is enabled and a ContextStore exists.
        if (statsEnabled) {
            ContextStore store = this.service.contextStore;
            if (store != null) {
                ContextStore.ContextSummary stats = store.currentSummary;
                if (stats != null) {
                    // estimatedTokens stays 0, so the speed is 0 whenever it is computed; duration
                    // is in milliseconds and is divided by 1000 to give seconds, as in 0 / 4.0 for
                    // a 4000 ms run.
                    int estimatedTokens = 0;
                    long duration = System.currentTimeMillis() - stats.startTime;
                    stats.duration = duration;
                    // A zero duration is skipped so the division cannot yield NaN from 0 / 0.0.
                    if (duration > 0L) {
                        stats.generationSpeed = estimatedTokens / (duration / 1000.0d);
                    }
                    Map<String, Object> metrics = new HashMap<>();
                    metrics.put("tokenCount", 0);
                    metrics.put("characterCount", 0);
                    metrics.put("duration", store.currentSummary.duration);
                    metrics.put("generationSpeed", store.currentSummary.generationSpeed);
                    // A new entry is appended to the store and passed to selectEntry each time a
                    // chapter succeeds with a summary present.
                    ContextStore.ContextEntry event = new ContextStore.ContextEntry(0);
                    store.entries.add(event);
                    store.selectEntry(event);
                }
                ContextStore contextStore = this.service.contextStore;
                // Only the first 50 characters of the outline, or the whole outline when it is
                // shorter, must appear verbatim in the result; a 30-character outline must appear
                // in full.
                if (outline != null && !outline.trim().isEmpty()) {
                    if (!result.contains(outline.substring(0, Math.min(50, outline.length())))) {
                        ContextStore.ContextEntry event5 = new ContextStore.ContextEntry();
                        contextStore.entries.add(event5);
                        contextStore.selectEntry(event5);
                    }
                }
                // The list holds at most one text, the previous chapter passed to the constructor,
                // and stays empty for a first chapter.
                List<String> prevChapters = new ArrayList<>();
                if (this.previousChapter != null && !this.previousChapter.isEmpty()) {
                    prevChapters.add(this.previousChapter);
                }
                ChapterReviewer.ReviewResult reviewResult = new ChapterReviewer.ReviewResult();
                // An empty or blank result gets a single issue, and none of the repetition checks
                // in the else branch run.
                if (result == null || result.trim().isEmpty()) {
                    reviewResult.addIssue(new ChapterReviewer.Issue(7, 1, ""));
                } else {
                    for (String prev : prevChapters) {
                        double sim = ChapterReviewer.similarity(result, prev);
                        // Only similarity above 0.6 is reported; a score of 0.72 is formatted as
                        // 72.0 for the message.
                        if (sim > 0.6d) {
                            String msg = new StringBuilder("").append(String.format("", sim * 100.0d)).append("").toString();
                            reviewResult.addIssue(new ChapterReviewer.Issue(msg));
                            reviewResult.addSuggestion("请避免重复前序章节的内容");
                        }
                    }
                    List<String> repeatedParas = new ArrayList<>();
                    // Paragraphs are split on blank lines, and only those longer than 50
                    // characters after trimming are counted, so short repeated lines such as
                    // dialogue tags are ignored.
                    String[] paragraphs = result.split("\n\n");
                    Map<String, Integer> paraCount = new HashMap<>();
                    for (String para : paragraphs) {
                        String trimmed = para.trim();
                        if (trimmed.length() > 50) {
                            paraCount.put(trimmed, paraCount.getOrDefault(trimmed, 0) + 1);
                        }
                    }
                    // A paragraph appearing three times is still listed once, because the map keys
                    // are the distinct trimmed texts.
                    for (Map.Entry<String, Integer> entry : paraCount.entrySet()) {
                        if (entry.getValue() > 1) {
                            repeatedParas.add(entry.getKey());
                        }
                    }
                    if (!repeatedParas.isEmpty()) {
                        String msg = "" + repeatedParas.size() + "";
                        reviewResult.addIssue(new ChapterReviewer.Issue(4, 3, msg));
                        reviewResult.addSuggestion("");
                    }
                }
                if (outline != null && !outline.trim().isEmpty()) {
                    List<String> plotPoints = new ArrayList<>();
                    // Each outline line that passes the prefix test loses its first character and
                    // is trimmed to give one plot point, which must then appear verbatim in the
                    // result.
                    for (String line : outline.split("\n")) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("") || trimmed.startsWith("-")) {
                            plotPoints.add(trimmed.substring(1).trim());
                        }
                    }
                    int missingCount = 0;

                    for (String point : plotPoints) {
                        if (!result.contains(point)) {
                            missingCount++;
                        }
                    }
                    // More than 30 percent of the points must be missing: with 10 points, 4
                    // missing gives 4 > 3.0 and an issue, while 3 missing does not; an outline
                    // with no points is never reported.
                    if (plotPoints.size() > 0 && missingCount > plotPoints.size() * 0.3) {
                        String msg = "内容未充分执行大纲，缺失 " + missingCount + "";
                        reviewResult.addIssue(new ChapterReviewer.Issue(6, 2, msg));
                        reviewResult.addSuggestion("请确保内容涵盖大纲中的所有关键要素");
                    }
                }
                if (outline != null && !outline.trim().isEmpty()) {
                    // This repeats the 50-character prefix test from above, this time recording an
                    // issue and suggestion on the review result.
                    if (!result.contains(outline.substring(0, Math.min(50, outline.length())))) {
                        reviewResult.addIssue(new ChapterReviewer.Issue(8, 2, "内容可能偏离大纲，未包含大纲的关键信息"));
                        reviewResult.addSuggestion("请确保内容按照大纲展开");
                    }

                    if (result.contains("") && result.contains("")) {
                        int phase1Index = result.indexOf("");
                        int phase2Index = result.indexOf("");
                        // Both markers must sit after the first character and lie fewer than 50
                        // characters apart; a marker at index 0 never triggers this issue.
                        if (phase1Index > 0 && phase2Index > 0 && Math.abs(phase1Index - phase2Index) < 50) {
                            reviewResult.addIssue(new ChapterReviewer.Issue(8, 3, "内容中存在连续转折，可能存在逻辑混乱"));
                            reviewResult.addSuggestion("");
                        }
                    }

                    // Only neighbouring sentences are compared, both must be longer than 10
                    // characters, and the loop stops at the first pair above 0.8, so at most one
                    // issue is added.
                    String[] sentences = result.split("");
                    for (int i = 0; i < sentences.length - 1; i++) {
                        String current = sentences[i].trim();
                        String next = sentences[i + 1].trim();
                        if (current.length() > 10 && next.length() > 10 && ChapterReviewer.similarity(current, next) > 0.8d) {
                            reviewResult.addIssue(new ChapterReviewer.Issue(8, 3, "内容中存在高度相似的句子，可能存在逻辑重复"));
                            reviewResult.addSuggestion("请删除重复的描述");
                            break;
                        }
                    }
                }
                // The length is in Java chars, not the counted characters used for runCounter;
                // lengths from 500 to 5000 inclusive add nothing, so 4200 passes and 5001 gets the
                // severity-4 issue.
                int length = result.length();
                if (length < 500) {
                    String msg = "" + length + "";
                    reviewResult.addIssue(new ChapterReviewer.Issue(9, 3, msg));
                    reviewResult.addSuggestion("");
                } else if (length > 5000) {
                    String msg = "" + length + "字），建议控制在4000字以内";
                    reviewResult.addIssue(new ChapterReviewer.Issue(9, 4, msg));
                    reviewResult.addSuggestion("");
                }
                if (!reviewResult.passed) {
                    String.format("", Double.valueOf(reviewResult.score));
                    if (!reviewResult.issues.isEmpty()) {
                        for (ChapterReviewer.Issue issue : reviewResult.issues) {
                            int issueCode = issue.type;
                        }
                    }
                    if (!reviewResult.suggestions.isEmpty()) {
                        for (String suggestion : reviewResult.suggestions) {

                        }
                    }
                }
            }
        }
        } catch (RuntimeException e) {
            // Literals of this analysis were lost (blank); its failure leaves the chapter as it is.
            e.getMessage();
        }
        // The run total grows by the final result's count, not by the streamed buffer's, and this
        // same total is what onProgress adds to the next chapter's running count.
        int chars = BackupIo.countCharacters(result);
        this.service.runCounter += chars;
        this.service.updateNotification("小说生成服务", "等待生成任务...", true);
        int currentChapter = this.service.currentChapter;
        int generated;
        int total;
        // When both sub-range bounds are set, progress is measured inside them: bounds 10 and 20
        // with current chapter 14 give 5 of 11; otherwise firstChapter 1, maxChapter 100 and
        // chapter 14 give 14 of 100.
        if (this.service.pendingCount > 0 && this.service.errorCount > 0) {
            generated = currentChapter - this.service.pendingCount + 1;
            total = this.service.errorCount - this.service.pendingCount + 1;
        } else {
            int first = this.service.firstChapter;
            total = this.service.maxChapter - first + 1;
            generated = currentChapter - first + 1;
        }
        // The %,d format groups thousands by the default locale, so a runCounter of 12345 appears
        // as 12,345 in many locales.
        NovelGenerationService.showMessageNotification(
                this.service,
                String.format("正在生成第 %d 章... (已生成 %,d 字符)", currentChapter, this.service.runCounter),
                String.format("", generated, total, this.service.runCounter)
        );
        int generatedChars = this.service.runCounter;
        // This second wrapped block covers the history, plot-progress and character trackers, so a
        // RuntimeException in any of them skips the rest but still lets the final StatusTask be
        // posted.
        try {
        if (this.service.chapterHistoryEnabled) {
            GenerationRequest tracker = this.service.chapterHistory;
            if (tracker != null) {
                int chapter = this.chapterIndex;
                // The current chapter is set before the outline is parsed, so plot nodes and
                // foreshadowings created below take this chapter from getCurrentChapter.
                tracker.systemMessages.setCurrentChapter(chapter);
                // The outline and result are appended for every chapter, including a null outline,
                // before the outline checks below.
                tracker.userMessages.add(outline);
                tracker.knowledgeChunks.add(result);
                if (outline != null && !outline.isEmpty()) {
                    // Character states listed in the outline section
                    if (!outline.isEmpty() && outline.contains("")) {
                        // A section runs from its marker to the first blank line after it, or to
                        // the end of the outline when no blank line follows, and is then read line
                        // by line.
                        int sectionStart = outline.indexOf("");
                        int sectionEnd = outline.indexOf("\n\n", sectionStart);
                        String[] lines = outline.substring(sectionStart, sectionEnd == -1 ? outline.length() : sectionEnd).split("\n");
                        for (String line : lines) {
                            String trimmed = line.trim();
                            if (!trimmed.isEmpty() && !trimmed.startsWith("")) {
                                // Each line yields a name and up to three attributes in the order
                                // location, level and mood; attributes that are absent become
                                // empty strings, and lines without a second part are skipped.
                                String[] parts = trimmed.split("");
                                if (parts.length >= 2) {
                                    String name = parts[0].trim();
                                    String[] attributes = parts[1].split("");
                                    String location = attributes.length >= 1 ? attributes[0].trim() : "";
                                    String level = attributes.length >= 2 ? attributes[1].trim() : "";
                                    String mood = attributes.length >= 3 ? attributes[2].trim() : "";
                                    // A fresh state is built from the outline's values, so any
                                    // attribute missing from the line is set empty rather than
                                    // kept from an earlier state.
                                    ContextInfo.CharacterState state = new ContextInfo.CharacterState(name);
                                    state.location = location;
                                    state.level = level;
                                    state.mood = mood;
                                    tracker.systemMessages.updateCharacterState(state);
                                }
                            }
                        }
                    }
                    // Plot nodes listed in the outline section
                    if (!outline.isEmpty() && outline.contains("")) {
                        int sectionStart = outline.indexOf("");
                        int sectionEnd = outline.indexOf("\n\n", sectionStart);
                        String[] lines = outline.substring(sectionStart, sectionEnd == -1 ? outline.length() : sectionEnd).split("\n");
                        for (String line : lines) {
                            String trimmed = line.trim();
                            if (!trimmed.isEmpty() && !trimmed.startsWith("")
                                    && (trimmed.startsWith("") || trimmed.startsWith("-"))) {
                                String description = trimmed.substring(1).trim();
                                if (!description.isEmpty()) {
                                    // The ID joins the current clock in milliseconds with the size
                                    // of the pending list at that moment.
                                    String nodeId = "plot_" + System.currentTimeMillis()
                                            + "_" + tracker.systemMessages.getPendingPlotNodes().size();
                                    int nodeChapter = tracker.systemMessages.getCurrentChapter();
                                    ContextInfo.PlotNode node = new ContextInfo.PlotNode(nodeId, description, nodeChapter);
                                    tracker.systemMessages.addPlotNode(node);
                                }
                            }
                        }
                    }
                    // Foreshadowings listed in the outline section
                    if (!outline.isEmpty() && outline.contains("")) {
                        int sectionStart = outline.indexOf("");
                        int sectionEnd = outline.indexOf("\n\n", sectionStart);
                        String[] lines = outline.substring(sectionStart, sectionEnd == -1 ? outline.length() : sectionEnd).split("\n");
                        for (String line : lines) {
                            String trimmed = line.trim();
                            if (!trimmed.isEmpty() && !trimmed.startsWith("")
                                    && (trimmed.startsWith("") || trimmed.startsWith("-"))) {
                                String description = trimmed.substring(1).trim();
                                if (!description.isEmpty()) {
                                    String foreshadowingId = "foreshadowing_" + System.currentTimeMillis()
                                            + "_" + tracker.systemMessages.getPendingForeshadowings().size();
                                    int foreshadowingChapter = tracker.systemMessages.getCurrentChapter();
                                    ContextInfo.Foreshadowing foreshadowing = new ContextInfo.Foreshadowing(foreshadowingId, description,
                                            foreshadowingChapter);
                                    tracker.systemMessages.addForeshadowing(foreshadowing);
                                }
                            }
                        }
                    }
                }
                if (!result.isEmpty()) {
                    // Character locations mentioned in the content
                    if (!result.isEmpty()) {
                        // Three patterns are scanned over the whole text; each match must have a
                        // third group, with group 1 read as the name and group 3 as the location.
                        Pattern[] patterns = {Pattern.compile(""),
                                Pattern.compile(""),
                                Pattern.compile("")};
                        // The bound 3 matches the length of the patterns array.
                        for (int index = 0; index < 3; index++) {
                            Matcher matcher = patterns[index].matcher(result);
                            while (matcher.find()) {
                                String name = matcher.group(1);
                                String location = matcher.group(3);
                                ContextInfo.CharacterState characterState = tracker.systemMessages.getCharacterState(name);
                                // Unknown names get a new state with empty level and mood; known
                                // ones only have their location replaced, keeping their other
                                // values.
                                if (characterState == null) {
                                    characterState = new ContextInfo.CharacterState(name);
                                    characterState.location = location;
                                    characterState.level = "";
                                    characterState.mood = "";
                                } else {
                                    characterState.location = location;
                                }
                                tracker.systemMessages.updateCharacterState(characterState);
                            }
                        }
                    }
                    if (!result.isEmpty()) {
                        for (ContextInfo.PlotNode node : tracker.systemMessages.getPendingPlotNodes()) {
                            String description = node.description;
                            // A pending node counts as completed when the first 10 characters of
                            // its description, or all of a shorter one, appear in the result;
                            // nodes added from this chapter's own outline are already pending and
                            // can be completed at once.
                            if (result.contains(description.substring(0, Math.min(10, description.length())))) {
                                tracker.systemMessages.updatePlotNodeStatus(node.id, "completed");
                            }
                        }
                    }
                    if (!result.isEmpty()) {
                        for (ContextInfo.Foreshadowing foreshadowing : tracker.systemMessages.getPendingForeshadowings()) {
                            String description = foreshadowing.description;
                            // Foreshadowings use the same 10-character prefix test and are marked
                            // recalled rather than completed.
                            if (result.contains(description.substring(0, Math.min(10, description.length())))) {
                                tracker.systemMessages.updateForeshadowingStatus(foreshadowing.id, "recalled");
                            }
                        }
                    }
                }
            }
        }
        // The plot-progress analysis runs only when the session is ready and the analyzer exists,
        // scoring all three entry lists against this chapter's text.
        if (this.service.sessionReady) {
            ChapterAnalyzer plotTracker = this.service.sessionStats;
            if (plotTracker != null) {
                int chapter = this.chapterIndex;
                plotTracker.index = chapter;
                ChapterAnalyzer.applyRelevanceScores(chapter, result, plotTracker.entries);
                ChapterAnalyzer.applyRelevanceScores(chapter, result, plotTracker.relatedEntries);
                ChapterAnalyzer.applyRelevanceScores(chapter, result, plotTracker.history);
                ChapterAnalyzer progressTracker = this.service.sessionStats;
                List<String> suggestions = new ArrayList<>();
                List<Object> completed = new ArrayList<>();
                List<Object> remaining = new ArrayList<>();
                new ArrayList<>();
                double mainProgress = ChapterAnalyzer.averageScore(progressTracker.entries);
                ChapterAnalyzer.averageScore(progressTracker.relatedEntries);
                ChapterAnalyzer.averageScore(progressTracker.history);
                // Status 3 counts as done; every other status places the point in the remaining
                // list.
                for (ChapterAnalyzer.ScoredEntry point : progressTracker.entries) {
                    (point.status == 3 ? completed : remaining).add(point.text);
                }
                // The cast keeps the division from truncating: index 5 of currentChapter 20 gives
                // 0.25, so main progress below 0.125 is flagged; a currentChapter of 0 gives
                // Infinity, or NaN when index is also 0, instead of an exception.
                double expectedProgress = (double) progressTracker.index / progressTracker.currentChapter;
                boolean needsAttention;
                if (mainProgress < 0.5 * expectedProgress) {
                    String.format("当前主线剧情进度为%.1f%%，预期进度为%.1f%%",
                            Double.valueOf(mainProgress * 100.0), Double.valueOf(expectedProgress * 100.0));
                    suggestions.add("");
                    suggestions.add("");
                    needsAttention = true;
                } else {
                    needsAttention = false;
                }
                // Main plot points that are overdue
                for (ChapterAnalyzer.ScoredEntry point : progressTracker.entries) {
                    // A point is overdue when its chapter is earlier than the current index and
                    // its status is not 3; each overdue point adds its own suggestion.
                    if (point.chapter < progressTracker.index && point.status != 3) {
                        suggestions.add("请在后续章节中补充该剧情节点");
                        needsAttention = true;
                    }
                }
                // Overdue history entries are only counted, so a single suggestion is added
                // however many there are.
                int overdueForeshadowings = 0;
                for (ChapterAnalyzer.ScoredEntry point : progressTracker.history) {
                    if (point.chapter < progressTracker.index && point.status != 3) {
                        overdueForeshadowings++;
                    }
                }
                if (overdueForeshadowings > 0) {
                    suggestions.add("建议在后续章节中回收这些伏笔");
                    needsAttention = true;
                }
                if (needsAttention) {
                    for (String suggestion : suggestions) {}
                }
            }
        }
        // The character tracker records a change only for names it already knows, unlike the
        // history block above, which creates new states.
        if (this.service.sessionActive) {
            CharacterTracker characterTracker = this.service.sessionIndex;
            if (characterTracker != null) {
                int chapter = this.chapterIndex;
                if (!result.isEmpty()) {
                    // The name group takes the whole run of Chinese characters before the verb and
                    // the value takes the run of non-space characters after it, so in "林风来到山门 外"
                    // the name is 林风 and the value 山门, while any Chinese text before the name
                    // joins it and the lookup fails.
                    Matcher locationMatcher = Pattern.compile("([\\u4e00-\\u9fa5]+)(来到|到达|身处|位于|在)(\\S+)")
                            .matcher(result);
                    while (locationMatcher.find()) {
                        String name = locationMatcher.group(1);
                        String value = locationMatcher.group(3);
                        ContextInfo.CharacterState characterState = characterTracker.contextInfo.getCharacterState(name);
                        // An event is stored only when the value actually changes; the state
                        // object is updated in place, and the attribute map is updated too when
                        // one exists for that name.
                        if (characterState != null && !characterState.location.equals(value)) {
                            CharacterTracker.StateEvent change = new CharacterTracker.StateEvent(name, "location", value, chapter);
                            characterTracker.events.add(change);
                            characterState.location = value;
                            Map<String, String> attributes = characterTracker.characterStates.get(name);
                            if (attributes != null) {
                                attributes.put("location", value);
                            }
                        }
                    }
                    // The level pattern follows the same name-verb-value form, with group 3 as the
                    // new level.
                    Matcher levelMatcher = Pattern.compile("([\\u4e00-\\u9fa5]+)(突破|晋升|达到|升到)(\\S+)")
                            .matcher(result);
                    while (levelMatcher.find()) {
                        String name = levelMatcher.group(1);
                        String value = levelMatcher.group(3);
                        ContextInfo.CharacterState characterState = characterTracker.contextInfo.getCharacterState(name);
                        if (characterState != null && !characterState.level.equals(value)) {
                            CharacterTracker.StateEvent change = new CharacterTracker.StateEvent(name, "level", value, chapter);
                            characterTracker.events.add(change);
                            characterState.level = value;
                            Map<String, String> attributes = characterTracker.characterStates.get(name);
                            if (attributes != null) {
                                attributes.put("level", value);
                            }
                        }
                    }
                    // The mood pattern uses group 3 as well; only the status pattern below reads
                    // its value from group 2.
                    Matcher moodMatcher = Pattern.compile("([\\u4e00-\\u9fa5]+)(感到|变得|显得)(\\S+)")
                            .matcher(result);
                    while (moodMatcher.find()) {
                        String name = moodMatcher.group(1);
                        String value = moodMatcher.group(3);
                        ContextInfo.CharacterState characterState = characterTracker.contextInfo.getCharacterState(name);
                        if (characterState != null && !characterState.mood.equals(value)) {
                            CharacterTracker.StateEvent change = new CharacterTracker.StateEvent(name, "mood", value, chapter);
                            characterTracker.events.add(change);
                            characterState.mood = value;
                            Map<String, String> attributes = characterTracker.characterStates.get(name);
                            if (attributes != null) {
                                attributes.put("mood", value);
                            }
                        }
                    }
                    Matcher statusMatcher = Pattern.compile("")
                            .matcher(result);
                    while (statusMatcher.find()) {
                        String name = statusMatcher.group(1);
                        String value = statusMatcher.group(2);
                        ContextInfo.CharacterState characterState = characterTracker.contextInfo.getCharacterState(name);
                        if (characterState != null && !characterState.status.equals(value)) {
                            CharacterTracker.StateEvent change = new CharacterTracker.StateEvent(name, "status", value, chapter);
                            characterTracker.events.add(change);
                            characterState.status = value;
                            Map<String, String> attributes = characterTracker.characterStates.get(name);
                            if (attributes != null) {
                                attributes.put("status", value);
                            }
                        }
                    }
                }
                // Validation runs after all four scans, so it sees the states just updated from
                // this chapter.
                CharacterTracker.ValidationResult report = this.service.sessionIndex.validate();
                boolean consistent = report.valid;
                if (!consistent) {
                    if (!consistent) {
                        if (!report.warnings.isEmpty()) {
                            for (String warning : report.warnings) {}
                        }
                        if (!report.errors.isEmpty()) {
                            for (String conflict : report.errors) {}
                        }
                    }
                    if (!report.notes.isEmpty()) {
                        for (String suggestion : report.notes) {}
                    }
                }
            }
        }
        } catch (RuntimeException e) {
            // Literals of this analysis were lost (blank); its failure leaves the chapter as it is.
            e.getMessage();
        }
        // The final post carries the whole result with mode 0 and runs even when either analysis
        // block threw, since both catch RuntimeException.
        if (this.service.stateListener != null) {
            this.service.mainHandler.post(new StatusTask(this, result, 0));
        }
    }
}
