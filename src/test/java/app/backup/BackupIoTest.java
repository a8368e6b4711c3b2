/*
 * Checks BackupIo's text helpers: word and character counts over mixed Han and Latin text, and how
 * the perspective and channel are read from the sections of a novel setting, including null input.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BackupIoTest {
    @Test
    public void countsChineseCharactersAndLatinWords() {
        // Seven is four Han characters plus the runs AI, writer and 2024; the full-width comma
        // adds nothing.
        assertEquals(7, BackupIo.countWords("你好，世界 AI writer 2024"));
        // Nine is 你好，世界 as five characters, comma included, plus abcd as four; the spaces and the
        // newline are not counted.
        assertEquals(9, BackupIo.countCharacters(" 你好，世界\n abcd "));
        assertEquals(0, BackupIo.countWords(null));
    }

    @Test
    public void perspectiveAndChannelComeFromTheirSections() {
        String setting = "【简介】女主第三人称回忆\n【叙事视角】\n第一人称（不用第三人称）\n【目标频道】：男频";
        // The 简介 line and the parenthesis both mention 第三人称, yet the leading 第一人称 of the 【叙事视角】
        // section is what is returned.
        assertEquals("第一人称", BackupIo.detectPerspective(setting));
        assertEquals("男频", BackupIo.extractChannel(setting));
        assertNull(BackupIo.extractChannel("【叙事视角】第三人称"));
        assertNull(BackupIo.detectPerspective(null));
    }
}
