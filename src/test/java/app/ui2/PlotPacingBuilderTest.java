/*
 * buildPacingDirective(chapter, total, genre) picks a stage from the chapter's place in the book
 * and names that stage's range. For a 100-chapter book, chapter 1 falls in 1-3, chapter 40 in
 * 31-60 and chapter 100 in 86-100. The opening stage carries genre-specific wording, and the
 * information-vagueness figure falls from 95% at chapter 1 to 0% at chapter 40.
 */
package app.ui2;

import static org.junit.Assert.assertTrue;

import com.welvalia.generator.model.NovelGenre;

import org.junit.Test;

public class PlotPacingBuilderTest {
    @Test
    public void stageAndLimitsFollowThePlaceInTheBook() {
        String opening = PlotPacingBuilder.buildPacingDirective(1, 100, NovelGenre.XUANHUAN);
        assertTrue(opening.contains("【潜龙在渊 (潜伏期)】 (范围: 第 1 - 3 章)"));
        assertTrue(opening.contains("【初始等级：微弱】"));
        assertTrue(opening.contains("信息模糊度**：95%"));
        assertTrue(PlotPacingBuilder.buildPacingDirective(1, 100, NovelGenre.DUSHI).contains("职场新人/蛰伏期"));

        String middle = PlotPacingBuilder.buildPacingDirective(40, 100, NovelGenre.XUANHUAN);
        assertTrue(middle.contains("【声名鹊起 (中盘博弈期)】 (范围: 第 31 - 60 章)"));
        assertTrue(middle.contains("严禁越级入道"));
        assertTrue(middle.contains("信息模糊度**：0%"));

        String ending = PlotPacingBuilder.buildPacingDirective(100, 100, NovelGenre.XUANHUAN);
        assertTrue(ending.contains("【万法归一 (大结局)】 (范围: 第 86 - 100 章)"));
    }
}
