/*
 * isSimilarToAny compares marker sections such as 【主要事件】 against each earlier text and counts a
 * repeat only above 0.8. Other lines and the 【关键冲突】 section are not compared.
 */
package app.ui2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TextSimilarityTest {
    private static ArrayList<String> list(String... texts) {
        return new ArrayList<>(Arrays.asList(texts));
    }

    @Test
    public void onlyKeySectionsAboveFourFifthsCountAsRepeats() {
        String outline = "第1章 - 开端\n【主要事件】 a b c d e f g h i\n【关键冲突】 不比较";
        // The section matches with one extra token in the earlier text, and in the next call it is
        // found below other lines.
        assertTrue(TextSimilarity.isSimilarToAny(outline, list("【主要事件】 a b c d e f g h i j")));
        assertTrue(TextSimilarity.isSimilarToAny(outline, list("其他\n【主要事件】 a b c d e f g h i")));
        // Exactly 0.8 is not above the bar.
        assertFalse(TextSimilarity.isSimilarToAny("【主要事件】 a b c", list("【主要事件】 a b c d")));
        // Text without marker lines, such as titles.txt, never makes an outline a repeat.
        assertFalse(TextSimilarity.isSimilarToAny("第2章 - 夜闯禁地\n正文", list("1:开端\n2:夜闯禁地\n")));
        // An earlier text with no marker sections never makes an outline a repeat.
        assertFalse(TextSimilarity.isSimilarToAny(outline, list("1:开端\n")));
    }
}
