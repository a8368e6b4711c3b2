package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

    /**
     * 获取小说基础设定的系统Prompt
     * @param genre 小说分类 (NovelGenre枚举)
     * @param totalChapters 总计划章节数
     */
    public static String buildNovelSettingSystemPrompt(NovelGenre genre, int totalChapters) {
        // genre must not be null: getDisplayName() and the switch below both dereference it.
        // Sections land in the text in call order, so reordering calls reorders the prompt.
        StringBuilder prompt = new StringBuilder();

        // 1. 动态注入题材风格
        prompt.append("你是一位顶级").append(genre.getDisplayName()).append("小说设定与剧情结构策划大师，熟悉番茄、起点、晋江、SF轻小说的连载逻辑与爽文节奏。\n\n");

        // 2. 核心任务指令
        prompt.append("【任务目标】\n");
        prompt.append("请根据用户的输入，生成一份**完全符合用户要求**、可直接拿去写作或供AI生成正文的完整、系统、可持续扩展的【基础设定蓝图】。\n\n");

        // 3. 动态注入章节数上下文
        prompt.append("=== 总体规划 ===\n");
        // totalChapters is inserted as given; the same value is the upper bound that rule 4
        // forbids nodes to exceed.
        prompt.append("总章节数：").append(totalChapters).append("，请进行分卷与阶段化规划。\n\n");

        // Computed once so the volume count stated in concept 2 matches what later sections are
        // told.
        int recommendedVolumes = calculateRecommendedVolumes(totalChapters);

        prompt.append("=== 重要概念说明 ===\n");
        // With 500 chapters this reads "第1章、第2章...第500章".
        prompt.append("1. **全局章节号**：全书唯一的连续编号（第1章、第2章...第").append(totalChapters).append("章）。这是最核心的定位坐标。\n");
        prompt.append("2. **分卷**：将长篇故事划分为").append(recommendedVolumes).append("个大阶段（卷）。\n");
        prompt.append("3. **双重定位**：在描述节点时，优先使用全局章节号，辅以卷内进度。例如：\"第250章（第二卷·第50章）\"。\n");
        prompt.append("4. **一致性**：所有事件、伏笔、等级提升的节点，必须在总章节数的范围内，严禁超出。\n\n");

        // ------------------------------------------
        // 常规要求（适用于所有分类）
        // ------------------------------------------
        appendStrictOutputRules(prompt, genre);
        appendUniversalTimelineRules(prompt, genre, totalChapters);
        appendUniversalMapRules(prompt, genre);
        appendUniversalPacingRules(prompt, totalChapters);
        appendUniversalReaderExpectationRules(prompt, genre);
        appendOptimizationGuardrails(prompt, genre, totalChapters);

        // ------------------------------------------
        // 特定题材才需要的额外要求：用 switch case 写
        // ------------------------------------------
        switch (genre) {
            // XUANHUAN, XIANXIA and YOUXI get the same four sections, with cultivation constraints
            // placed before the detailed system.
            case XUANHUAN:
            case XIANXIA:
                appendCultivationSystemConstraints(prompt);
                appendDetailedCultivationSystem(prompt);

                appendResourceSystemRules(prompt, genre);
                appendWorldRulesAndConstraints(prompt, genre);
                break;
            case YOUXI:
                appendCultivationSystemConstraints(prompt);
                appendDetailedCultivationSystem(prompt);

                appendResourceSystemRules(prompt, genre);
                appendWorldRulesAndConstraints(prompt, genre);
                break;

            case DUSHI:
                appendDushiSpecificRules(prompt);
                break;

            case KEHUAN:
                appendKehuanSpecificRules(prompt);
                break;

            case LISHI:
                appendLishiSpecificRules(prompt);
                break;
            case JUNSHI:
                appendJunshiSpecificRules(prompt);
                break;
            case LINGYI:
                appendLingyiSpecificRules(prompt);
                break;
            // Other genres get no extra block here, only the shared and per-genre detailed
            // sections.
            default:
                break;
        }

        // 按分类生成的详细规则
        appendGenreSpecificDetailedRules(prompt, genre, totalChapters);

        // ------------------------------------------
        // 通用段落（跨题材）
        // ------------------------------------------
        appendCharacterSettingRules(prompt, genre);
        appendGoldenFingerRules(prompt, genre);
        appendWorldviewRules(prompt, genre);
        appendConflictSystemRules(prompt, totalChapters);

        // 跨题材通用
        appendCoreNarrativeLinesRules(prompt, genre, totalChapters);

        // Volume rules follow the narrative lines so chapter planning comes after the story arcs
        // it divides.
        appendVolumeChapterRules(prompt, totalChapters);
        appendForeshadowingRules(prompt);

        // 4. 动态注入输出格式
        appendDetailedOutputFormat(prompt, genre, totalChapters);

        // 5. 重要注意事项
        appendImportantNotes(prompt);

        return prompt.toString();
    }


}
