/*
 * Streams a batch chapter-outline reply from NovelGenerationService into the activity's output.
 * When the reply finishes, it is parsed into title and plot records for chapters startChapter to
 * endChapter. The parsed batch is checked against titles already used in titleMap and against
 * itself, and it must contain the first chapter. A clean batch is written to outlineFile, and
 * chapter generation starts through the listener's activity. A rejected batch is sent again with
 * the old reply and the reasons appended, through a fresh callback whose retry count is one
 * higher, while the count is below 5.
 */
package app.ui2;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.service.NovelGenerationService;

import app.task.DispatchRunnable;
import app.tasks2.TaskRunnable;
import app.files.ChapterFileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ChapterOutlineCallback implements NovelGenerationService.GenerationCallback {
    public final int startChapter;
    public final int endChapter;
    /**
     * Chapter number to ChapterRecord for chapters already planned. A new batch may not reuse
     * these titles under another chapter number.
     */
    public final Map titleMap;
    public final File outlineFile;
    public final MainActivity.OutlineHandler listener;
    /**
     * Number of re-sends before this callback. Each re-send builds a new callback with this value
     * plus one, and at 5 a rejection is reported instead of re-sent.
     */
    public final int retryCount;
    /**
     * The original prompt, reused unchanged as the start of each correction prompt, so corrections
     * from earlier retries do not pile up.
     */
    public final String prompt;
    public final NovelGenerationService service;
    /**
     * Holds the streamed text of this attempt only. Each callback, including each retry, gets its
     * own buffer.
     */
    public final StringBuilder responseBuffer;

    public ChapterOutlineCallback(int start, int end, Map titles, File file, MainActivity.OutlineHandler target, int retries, String promptText, NovelGenerationService svc) {
        this.startChapter = start;
        this.endChapter = end;
        this.titleMap = titles;
        this.outlineFile = file;
        this.listener = target;
        this.retryCount = retries;
        this.prompt = promptText;
        this.service = svc;
        this.responseBuffer = new StringBuilder();
    }

    @Override
    public final void onProgress(String chunk) {
        // The whole accumulated text, not just the new chunk, is shown, so the output view mirrors
        // the reply so far.
        this.responseBuffer.append(chunk);
        listener.activity.showOutput(this.responseBuffer.toString());
        listener.activity.showProgress("正在规划章节大纲");
    }

    @Override
    public final void onError(String error) {
        String s = androidx.activity.Helpers.concat("批量标题API请求失败: ", error);
        // The failure goes to the UI thread through DispatchRunnable with code 2, the same path
        // used when retries run out. No retry is attempted.
        listener.activity.runOnUiThread(new DispatchRunnable(listener, 2, s));
    }

    @Override
    public final void onSuccess(String response) {
        int start = this.startChapter;
        int end = this.endChapter;
        HashMap map = new HashMap();
        String[] split = response.split("\n");
        for (String line : split) {
            String trim = line.trim();
            // Only lines of the form "第N章 title | 剧情: plot" are used. The text between the first
            // character and the first 章 must parse as an int within the batch range. Other lines
            // either throw or fail the range check and are skipped.
            if (trim.startsWith("第") && trim.contains("章")) {
                try {
                    int indexOf = trim.indexOf("章");
                    // E.g. "第12章 Storm | 剧情: escape" gives chapter 12, title "Storm" and plot
                    // "escape". A chapter number written in Chinese numerals fails parseInt and
                    // the line is dropped. If a chapter appears on several lines, the last one
                    // wins.
                    int parseInt = Integer.parseInt(trim.substring(1, indexOf));
                    if (parseInt >= start && parseInt <= end) {
                        int indexOf2 = trim.indexOf(" | 剧情: ");
                        if (indexOf2 == -1) {
                            map.put(parseInt, new ChapterRecord(trim.substring(indexOf + 1).trim(), ""));
                        } else {
                            // indexOf2 + 6 starts at the space after the marker's colon, and trim
                            // drops that space. A line without the marker keeps everything after 章
                            // as the title and gets an empty plot.
                            map.put(parseInt, new ChapterRecord(trim.substring(indexOf + 1, indexOf2).trim(), trim.substring(indexOf2 + 6).trim()));
                        }
                    }
                } catch (Exception unused) {
                }
            }
        }
        String.format("收到 AI 响应，解析出有效待存章节(%d-%d): %s", Integer.valueOf(this.startChapter), Integer.valueOf(this.endChapter), map);
        ArrayList arrayList = new ArrayList();
        HashMap hashMap = new HashMap();
        // Inverts titleMap to title → chapter number. If two planned chapters share a title, the
        // one iterated last wins.
        for (Map.Entry entry : (Set<Map.Entry>) titleMap.entrySet()) {
            hashMap.put(((ChapterRecord) entry.getValue()).title, (Integer) entry.getKey());
        }
        for (Map.Entry proposedEntry : (Set<Map.Entry>) map.entrySet()) {
            int intValue = (Integer) proposedEntry.getKey();
            String title = ((ChapterRecord) proposedEntry.getValue()).title;
            // A title owned by a different chapter is a conflict. Keeping a chapter's own earlier
            // title under the same number is allowed.
            if (hashMap.containsKey(title) && ((Integer) hashMap.get(title)).intValue() != intValue) {
                arrayList.add(String.format("标题冲突: 「%s」已被第 %d 章使用，不能用于第 %d 章", title, hashMap.get(title), Integer.valueOf(intValue)));
            }

            // Scans the batch for another chapter with the same title. Both chapters of a
            // duplicate pair add a message, so chapters 3 and 4 with one title give two identical
            // lines.
            for (Map.Entry titleEntry : (Set<Map.Entry>) map.entrySet()) {
                if (((Integer) titleEntry.getKey()).intValue() != intValue && ((ChapterRecord) titleEntry.getValue()).title.equals(title)) {
                    arrayList.add("批次内部重复标题: " + title);
                    break;
                }
            }
        }
        // A reply without a parsable line for the first chapter is rejected too, or generation
        // would ask for the same plan again without end.
        if (!map.containsKey(start)) {
            arrayList.add(String.format("缺少第 %d 章: 每行须以「第%d章 标题 | 剧情: 内容」开头，章节号用阿拉伯数字", start, start));
        }
        // Only a conflict-free batch is saved.
        if (arrayList.isEmpty()) {
            ChapterFileNames.saveOutlines(this.outlineFile, map);
            listener.getClass();
            map.size();
            // The streamed reply is cleared from the output before TaskRunnable code 5 hands the
            // parsed map to the UI thread. Navigation is then refreshed and chapter generation
            // begins.
            listener.activity.outputBuffer.setLength(0);
            listener.activity.showOutput("");
            listener.activity.runOnUiThread(new TaskRunnable(listener, 5, map));
            listener.activity.refreshNavigation();
            listener.activity.generateChapters();
            return;
        }
        arrayList.toString();
        // With retryCount 4, one last re-send goes out under count 5. A rejection in that callback
        // gets the failure message instead.
        if (this.retryCount < 5) {
            StringBuilder builder = new StringBuilder();
            builder.append(this.prompt);
            builder.append("\n\n--- 你之前生成的错误内容 ---\n");
            // The rejected reply and each reason are appended so the next attempt is told exactly
            // which titles to change.
            builder.append(response);
            builder.append("\n");
            builder.append("\n--- ⚠️ 拒绝理由 & 修正指令 ---\n");
            builder.append("你刚才生成的标题出现了严重重复错误，请立即纠正：\n");
            for (String reason : (ArrayList<String>) arrayList) {
                androidx.activity.Helpers.append(builder, "❌ ", reason, "\n");
            }
            builder.append("\n【最终修补要求】：\n");
            builder.append("1. **保持** 其他无冲突章节的内容（标题和剧情）完全不变。\n");
            builder.append("2. **重写** 上述冲突章节的标题。请查阅上面的“绝对禁止使用的标题列表”，确保新标题绝不重复。\n");
            builder.append("3. 请完整重新输出修正后的列表。\n");
            String retryInstruction = builder.toString();
            this.responseBuffer.setLength(0);
            service.sendPrompt(retryInstruction, new ChapterOutlineCallback(this.startChapter, this.endChapter, this.titleMap, this.outlineFile, this.listener, this.retryCount + 1, this.prompt, this.service));
        } else {
            listener.activity.runOnUiThread(new DispatchRunnable(listener, 2, "大纲指导生成失败，请重试\n"));
        }
    }
}
