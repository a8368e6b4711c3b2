/*
 * Exercises BackupIo's archive round trip on a real temporary folder. A tree of two novels holding
 * three files is zipped, its top-level novel names are read back, and it is restored either whole
 * or for one chosen novel. The same zip then feeds the checksum checks, so every later step
 * depends on the archive written first in the one test method.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds two novel folders holding three files in all, which is the count zipFolder is
     * expected to return below.
     */
    private File novels() throws IOException {
        File base = tmp.newFolder("novels");
        write(new File(base, "青云志/小说基础设定.txt"), "设定");
        write(new File(base, "青云志/章节内容/第1章.txt"), "正文一");
        write(new File(base, "星河/章节大纲/第1章.txt"), "大纲");
        return base;
    }

    @Test
    public void zipRestoresFullyOrOnlyTheChosenNovelsWithItsMd5() throws Exception {
        File zip = new File(tmp.getRoot(), "backup.zip");
        // Collects every value the progress callback receives; only the last one is checked, and
        // it must be 100.
        List<Integer> progress = new ArrayList<>();
        assertEquals(3, BackupIo.zipFolder(novels(), zip, progress::add));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        List<String> names = BackupIo.readBackups(zip);
        // Sorting keeps the check independent of the order readBackups returns. String order
        // compares UTF-16 units, and 星 (U+661F) sorts before 青 (U+9752), so 星河 comes first.
        Collections.sort(names);
        assertEquals(Arrays.asList("星河", "青云志"), names);

        File full = tmp.newFolder("full");
        // A stale copy of one chapter is planted first, so the full restore must overwrite
        // existing files and not only create missing ones.
        write(new File(full, "青云志/章节内容/第1章.txt"), "旧的");
        // With null as its last argument, restore writes back every novel in the archive, as both
        // checks below show.
        BackupIo.restore(zip, full, null);
        assertEquals("正文一", read(new File(full, "青云志/章节内容/第1章.txt")));
        assertEquals("大纲", read(new File(full, "星河/章节大纲/第1章.txt")));

        File chosen = tmp.newFolder("chosen");
        // Only the listed novel is extracted, and the sibling folder must not appear at all.
        BackupIo.writeBackup(zip, chosen, Collections.singletonList("星河"), null);
        assertTrue(new File(chosen, "星河/章节大纲/第1章.txt").exists());
        assertFalse(new File(chosen, "青云志").exists());

        File abc = new File(tmp.getRoot(), "abc.txt");
        write(abc, "abc");
        // The three UTF-8 bytes of abc must give this fixed lowercase hex digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BackupIo.computeChecksum(abc));
        // readContent on the archive must yield the same string as the archive's own checksum.
        assertEquals(BackupIo.computeChecksum(zip), BackupIo.readContent(zip));
    }
}
