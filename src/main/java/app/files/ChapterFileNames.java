package app.files;

import app.ui2.ChapterRecord;
import app.ui2.NovelStorage;

import com.welvalia.generator.config.ChapterConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Names of a novel's outline and content files, and the chapter plan (title and plot per chapter)
 * kept in the outline folder. The plan is no .txt file, so the file lists and the duplicate check,
 * which read .txt files, pass it by as they pass titles.txt by name.
 */
public final class ChapterFileNames {
    public static final String PLAN_FILE = "chapter_plan.json";

    /**
     * A span, or a lookup without a title, gives the range name of ChapterConfig; one titled chapter
     * gives "第N章 - 标题.txt".
     */
    public static String outlineFileName(String title, int start, int end) {
        return title == null || title.trim().isEmpty() || start != end
                ? ChapterConfig.formatOutlineFileName(start, end) : singleChapterName(title, start);
    }

    /** Same rules as outlineFileName, with the "a-b章内容.txt" range name. */
    public static String contentFileName(String title, int start, int end) {
        return title == null || title.trim().isEmpty() || start != end
                ? ChapterConfig.formatContentFileName(start, end) : singleChapterName(title, start);
    }

    private static String singleChapterName(String title, int chapter) {
        return "第" + chapter + "章 - " + NovelStorage.sanitizeFileName(title) + ".txt";
    }

    /** Merges the records into the stored plan; a chapter given again replaces its old record. */
    public static void saveOutlines(File dir, Map<Integer, ChapterRecord> records) {
        HashMap<Integer, ChapterRecord> plan = loadOutlines(dir);
        plan.putAll(records);
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<Integer, ChapterRecord> entry : plan.entrySet()) {
                json.put(String.valueOf(entry.getKey()),
                        new JSONObject().put("title", entry.getValue().title).put("plot", entry.getValue().plot));
            }
            dir.mkdirs();
            NovelStorage.writeText(new File(dir, PLAN_FILE), json.toString());
        } catch (JSONException | IOException e) {
            e.getMessage();
        }
    }

    /** Returns an empty map when there is no plan or it cannot be read. */
    public static HashMap<Integer, ChapterRecord> loadOutlines(File dir) {
        HashMap<Integer, ChapterRecord> plan = new HashMap<>();
        try {
            String text = NovelStorage.readFileText(new File(dir, PLAN_FILE));
            if (text != null) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject record = json.getJSONObject(key);
                    plan.put(Integer.valueOf(key), new ChapterRecord(record.optString("title"), record.optString("plot")));
                }
            }
        } catch (JSONException | IOException | NumberFormatException e) {
            e.getMessage();
        }
        return plan;
    }

    /** Reads the "N:标题" lines of titles.txt; lines without a chapter number are skipped. */
    public static HashMap<Integer, String> loadTitles(File dir) {
        HashMap<Integer, String> titles = new HashMap<>();
        String text = NovelStorage.readFileAt(new File(dir, "titles.txt").getAbsolutePath());
        if (text != null) {
            for (String line : text.split("\n")) {
                int colon = line.indexOf(':');
                try {
                    titles.put(Integer.parseInt(line.substring(0, colon).trim()), line.substring(colon + 1).trim());
                } catch (RuntimeException e) {
                    e.getMessage();
                }
            }
        }
        return titles;
    }
}
