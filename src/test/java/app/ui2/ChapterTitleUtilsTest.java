package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class ChapterTitleUtilsTest {
    @Test
    public void chapterHeadingsAndTitleLinesAreParsedAndCompared() {
        // A 【标题】 line names the chapter of the last heading, and one before any heading is lost.
        HashMap<Integer, String> chapters = ChapterTitleUtils.parseChapters(
                "第3章：青云试剑\n正文\n第4章 暗流\n【标题】夜闯禁地");
        assertEquals(2, chapters.size());
        assertEquals("青云试剑", chapters.get(3));
        assertEquals("夜闯禁地", chapters.get(4));
        assertTrue(ChapterTitleUtils.parseChapters("【标题】孤行").isEmpty());
        assertTrue(ChapterTitleUtils.containsKeyword("命运之门"));
        assertFalse(ChapterTitleUtils.containsKeyword("夜闯禁地"));

        ArrayList<String> used = new ArrayList<>(Arrays.asList(" Sword "));
        assertTrue(ChapterTitleUtils.isDuplicate("sword", used));
        assertFalse(ChapterTitleUtils.isDuplicate("", used));
    }

    /** J7: a repeated title is renamed in the outline text, also when it holds a dollar sign. */
    @Test
    public void repeatedTitleWithDollarSignIsRenamed() {
        OutlineLoader.OutlineResult result = OutlineLoader.buildOutline("第1章 - 欠债$5\n第2章 - 欠债$5", null);
        assertTrue(result.outline.contains("第2章 - 欠债$5（2）"));

        // Only the later chapter's marker lines change: not the first's, nor a longer title.
        result = OutlineLoader.buildOutline("第1章 - 夜雨\n【标题】夜雨\n第2章 - 夜雨\n【标题】夜雨\n第3章 - 夜雨归人\n【标题】夜雨归人", null);
        assertEquals("第1章 - 夜雨\n【标题】夜雨\n第2章 - 夜雨（2）\n【标题】夜雨（2）\n第3章 - 夜雨归人\n【标题】夜雨归人", result.outline);
    }
}
