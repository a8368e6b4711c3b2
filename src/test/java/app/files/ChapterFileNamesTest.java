/*
 * Tests ChapterFileNames in a temporary folder. The outline test saves two batches into the same
 * folder, with the second overriding chapter 2, and reads them back merged. The titles test writes
 * a titles file and expects only lines that start with a number and a colon to be kept.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui2.ChapterRecord;
import app.ui2.NovelStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChapterFileNamesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chapterPlanMergesBatchesAndReadsBack() {
        File dir = new File(folder.getRoot(), "章节大纲");
        // A folder that does not exist yet loads as an empty map instead of failing.
        assertTrue(ChapterFileNames.loadOutlines(dir).isEmpty());
        Map<Integer, ChapterRecord> first = new HashMap<>();
        // The plot holds quotes and a vertical bar, so the stored form must bring them back
        // unchanged.
        first.put(1, new ChapterRecord("开端", "初入\"宗门\" | 受辱"));
        first.put(2, new ChapterRecord("旧题", "旧剧情"));
        ChapterFileNames.saveOutlines(dir, first);
        Map<Integer, ChapterRecord> second = new HashMap<>();
        second.put(2, new ChapterRecord("夜闯禁地", "拿到铁片"));
        // This batch holds only chapter 2, so chapter 1 from the first batch must survive while
        // chapter 2's title and plot are replaced.
        ChapterFileNames.saveOutlines(dir, second);

        HashMap<Integer, ChapterRecord> plan = ChapterFileNames.loadOutlines(dir);
        assertEquals(2, plan.size());
        assertEquals("初入\"宗门\" | 受辱", plan.get(1).plot);
        assertEquals("夜闯禁地", plan.get(2).title);
        assertEquals("拿到铁片", plan.get(2).plot);
    }

    @Test
    public void titlesFileKeepsNumberedLinesOnly() throws Exception {
        // Of four lines, the space after "2:" is trimmed, while "杂行" (no colon) and "x:坏"
        // (non-numeric key) are skipped, leaving two entries.
        NovelStorage.writeText(new File(folder.getRoot(), "titles.txt"), "1:开端\n2: 夜闯禁地\n杂行\nx:坏\n");
        HashMap<Integer, String> titles = ChapterFileNames.loadTitles(folder.getRoot());
        assertEquals(2, titles.size());
        assertEquals("开端", titles.get(1));
        assertEquals("夜闯禁地", titles.get(2));
    }
}
