package com.welvalia.generator.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvalia.generator.model.NovelGenre;

import org.junit.Test;

public class PromptTemplateManagerTest {

    @Test
    public void promptsWithoutTotalChaptersShowNoProgressAndQuoteExamplesPlainly() {
        String range = PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.XUANHUAN, "设定", 1, 3, null, 0);
        String single = PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.DUSHI, "设定", 5, 5, "上一章", 0);
        String content = PromptTemplateManager.buildChapterContentPromptWithContext(NovelGenre.LINGYI, "设定", "大纲", 9, null, 0);
        for (String prompt : new String[] {range, single, content}) {
            assertFalse(prompt, prompt.contains("Infinity"));
            assertFalse(prompt, prompt.contains("NaN"));
        }
        assertTrue(range.contains("描述为\"主角在密室中发现奇异玉佩"));
        assertFalse(range.contains("\\\""));
        assertTrue(PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.XUANHUAN, "设定", 1, 30, null, 300)
                .contains("牢记：当前仅为全书的 10.0% 进度"));
    }

    @Test
    public void settingPromptAddsTheGenreBlock() {
        assertTrue(PromptTemplateManager.buildNovelSettingSystemPrompt(NovelGenre.JUNSHI, 500).contains("=== 军事小说特定设定 ==="));
        assertTrue(PromptTemplateManager.buildNovelSettingSystemPrompt(NovelGenre.LINGYI, 500).contains("=== 灵异小说特定设定 ==="));
        String dushi = PromptTemplateManager.buildNovelSettingSystemPrompt(NovelGenre.DUSHI, 500);
        assertTrue(dushi.contains("都市"));
        assertFalse(dushi.contains("军事小说特定设定") || dushi.contains("灵异小说特定设定"));
    }

    @Test
    public void cultivationRulesFollowTheRealmCurveOfTheBook() {
        String inside = PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.XUANHUAN, "设定", 10, 20, null, 1000);
        assertTrue(inside.contains("第10-20章：主角应处于第1境界"));
        assertTrue(inside.contains("本批次严禁突破大境界"));
        String crossing = PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.XIANXIA, "设定", 40, 60, null, 1000);
        assertTrue(crossing.contains("主角从第1境界进入第2境界"));
        assertTrue(crossing.contains("大境界突破只能安排在第51章附近"));
        assertFalse(PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.DUSHI, "设定", 40, 60, null, 1000)
                .contains("修炼进度推进规则"));
        assertFalse(PromptTemplateManager.buildChapterOutlinePrompt(NovelGenre.YOUXI, "设定", 40, 60, null, 0)
                .contains("修炼进度推进规则"));
    }
}
