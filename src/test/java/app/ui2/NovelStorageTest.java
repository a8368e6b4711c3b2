/*
 * Tests NovelStorage on the Robolectric application: creating, listing, renaming and deleting
 * novels, the counts read back when listing, saving and reading outlines by chapter span, and
 * building context from earlier chapters. setUp nulls the shared UserPrefs instance and makes a
 * new NovelStorage before each test. Tests set currentNovel directly before calling the methods
 * that work on the current novel.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvalia.generator.model.Novel;
import com.welvalia.generator.model.NovelGenre;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NovelStorageTest {
    private NovelStorage storage;

    @Before
    public void setUp() {
        // Without this reset, a UserPrefs made during an earlier test would be reused by
        // getInstance.
        UserPrefs.instance = null;
        storage = new NovelStorage(RuntimeEnvironment.getApplication());
    }

    /**
     * mkdirs' result is ignored, so a folder that already exists is fine.
     */
    private static void write(String dir, String name, String text) throws Exception {
        new File(dir).mkdirs();
        NovelStorage.writeText(new File(dir, name), text);
    }

    /**
     * Keeps list order, so toString gives for example "[新书, 剑_来]".
     */
    private static ArrayList<String> names(ArrayList<Novel> novels) {
        ArrayList<String> names = new ArrayList<>();
        for (Novel novel : novels) {
            names.add(novel.getNovelName());
        }
        return names;
    }

    @Test
    public void createListRenameAndDeleteKeepTheLibraryConsistent() {
        // A blank name gives null, and "/" in a name becomes "_".
        assertNull(storage.createNovel("  "));
        Novel older = storage.createNovel("剑/来");
        assertEquals("剑_来", older.getNovelName());
        Novel newer = storage.createNovel("新书");
        // Creation times fix the listing order: 2000 comes before 1000, newest first.
        NovelStorage.writeCreatedAt(older, 1000L);
        NovelStorage.writeCreatedAt(newer, 2000L);
        // A folder a failed delete moved aside is no novel.
        new File(storage.baseDir, "tasks_to_delete_1").mkdirs();
        assertEquals("[新书, 剑_来]", names(storage.listNovels()).toString());

        storage.currentNovel = older;
        // Renaming onto another novel's name is refused. A free name succeeds and also updates
        // currentNovel, since it was the renamed novel, and its outline folder now sits at the new
        // path.
        assertFalse(storage.renameNovel(older, "新书"));
        assertTrue(storage.renameNovel(older, "旧书"));
        assertEquals("旧书", storage.currentNovel.getNovelName());
        assertTrue(new File(storage.currentNovel.getOutlineDirPath()).isDirectory());

        // Deleting the current novel clears currentNovel.
        assertTrue(storage.deleteNovel(older));
        assertNull(storage.currentNovel);
        assertEquals("[新书]", names(storage.listNovels()).toString());
    }

    @Test
    public void listingReadsConfigAndCountsChaptersAndCharacters() throws Exception {
        Novel novel = storage.createNovel("书");
        NovelStorage.writeTotalChapters(novel, 20);
        NovelStorage.writeGenre(novel, NovelGenre.DUSHI);
        // "一二 三\n" counts 3 characters and "四五" counts 2, total 5, so spaces and newlines are not
        // counted; titles.txt is neither a chapter nor counted.
        write(novel.getContentDirPath(), "1-10章内容.txt", "一二 三\n");
        write(novel.getContentDirPath(), "第11章 - 标题.txt", "四五");
        write(novel.getContentDirPath(), "titles.txt", "1:不算");
        // A span file named N-M covers M-N+1 chapters: 11-20 gives 10 outline chapters, while
        // content spans 1-10 plus chapter 11 give 11.
        write(novel.getOutlineDirPath(), "11-20章大纲.txt", "纲");

        Novel listed = storage.listNovels().get(0);
        assertEquals(20, listed.getTotalChapters());
        assertEquals(NovelGenre.DUSHI, listed.getGenre());
        assertEquals(20, listed.getMaxChapter());
        assertEquals(2, listed.getChapterCount());
        assertEquals(5, listed.getTotalWordCount());
        storage.currentNovel = listed;
        assertEquals(11, storage.countChapters());
        assertEquals(10, storage.countOutlineChapters());
    }

    @Test
    public void outlinesAreFoundAgainBySpanOrByChapter() {
        storage.currentNovel = storage.createNovel("书");
        // A titled single chapter is stored as "第N章 - title.txt", with ":" replaced by "_" as the
        // next assertion shows.
        assertTrue(storage.saveOutline(1, 1, "纲一", "开端"));
        assertTrue(storage.saveOutline(3, 3, "纲三", "夜:闯"));
        assertTrue(storage.saveOutline(4, 6, "纲四到六", null));
        assertTrue(new File(storage.currentNovel.getOutlineDirPath(), "第3章 - 夜_闯.txt").exists());

        // Span 1-3 joins chapters 1 and 3 with a blank line and skips the unsaved chapter 2; span
        // 4-6 returns its file's text with a trailing newline; an unsaved chapter alone gives
        // null.
        assertEquals("纲一\n\n纲三", storage.readOutlineContent(1, 3));
        assertEquals("纲四到六\n", storage.readOutlineContent(4, 6));
        assertNull(storage.readOutlineContent(2, 2));
        assertEquals(6, storage.currentNovel.getMaxChapter());
    }

    @Test
    public void previousChaptersContextHoldsUpToThreeEarlierChaptersInOrder() throws Exception {
        storage.currentNovel = storage.createNovel("书");
        String dir = storage.currentNovel.getContentDirPath();
        // Chapter 3 is left out and chapter 6 holds only blanks.
        for (int chapter : new int[]{1, 2, 4, 5}) {
            write(dir, "第" + chapter + "章 - 题.txt", "正文" + chapter);
        }
        write(dir, "第6章.txt", "   ");

        // For chapter 7 the three nearest non-blank earlier chapters are 5, 4 and 2 (6 is blank, 3
        // is missing), listed oldest first; chapter 1 has none before it, so null.
        String context = storage.buildPreviousChaptersContext(7);
        assertEquals("=== 第2章 正文内容 ===\n正文2\n\n=== 第4章 正文内容 ===\n正文4\n\n"
                + "=== 第5章 正文内容 ===\n正文5", context);
        assertNull(storage.buildPreviousChaptersContext(1));
    }
}
