package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

    /**
     * Stage is judged by endChapter, not startChapter. At most one stage block is added, and
     * progress between 10% and 90% gets none.
     */
    private static String buildPacingConstraints(int startChapter, int endChapter, int totalChapters) {
        // For example, chapter 50 of 1000 gives 5.00. A totalChapters of 0 divides by zero in
        // double arithmetic and yields Infinity, or NaN when endChapter is also 0, instead of
        // throwing.
        double progress = (double) endChapter / totalChapters * 100;
        StringBuilder sb = new StringBuilder();

        sb.append("=== 🔴 进度与等级强制锁（最高优先级） ===\n");
        sb.append("本书总章节：").append(totalChapters).append("章。\n");
        sb.append("当前进度：").append(String.format("%.2f", progress)).append("% (第").append(startChapter).append("-").append(endChapter).append("章)。\n");

        // 前期章节：严格限制等级、地图、敌人与事件规模
        if (progress <= 2.0 || endChapter <= 20) {
            sb.append("【⚠️ 当前阶段：新手村绝对初期 - 严防崩坏】\n");
            sb.append("1. **等级锁**：主角必须处于**最底层境界（如炼气期/凡人）**，严禁突破大境界！\n");
            sb.append("2. **地图锁**：活动范围仅限于**新手村/家族/外门**，严禁进入高等级地图（如上古遗迹、核心内门）。\n");
            sb.append("3. **BOSS锁**：遇到的敌人只能是**同级或略高一级**（如一阶妖兽），严禁出现元婴/化神级大佬，连'残魂'、'分身'都不要出现！\n");
            sb.append("4. **事件锁**：只能发生**小规模冲突**（如族比、采药、入门考核），严禁发生世界级危机（如灭世、异族全面入侵）。\n");
            sb.append("5. **核心任务**：铺垫人物关系，交代生存压力，埋下伏笔（但不要揭开），建立主角的性格。\n");
        } 
        else if (progress <= 10.0) {
            sb.append("【当前阶段：基础积累期】\n");
            sb.append("• 故事缓缓展开，主角开始崭露头角，但依然是只'蚂蚁'。\n");
            sb.append("• 允许小获机缘，但必须伴随更是的风险。\n");
            sb.append("• 严禁接触世界核心真相（如世界的本质、最终BOSS的真身）。\n");
        }
        else if (progress >= 90.0) {
            sb.append("【当前阶段：最终收官期】\n");
            sb.append("• 回收所有伏笔，准备最终决战。\n");
        }

        // 超长篇：放慢节奏
        if (totalChapters > 1000) {
            sb.append("\n【长篇小说降速指令 - 拒绝快餐化】\n");
            sb.append("• 本书篇幅极长，请像实体书一样耐心铺垫。\n");
            sb.append("• **只要不是剧情高潮点，就不要让主角突破境界**。\n");
            sb.append("• 多写一些'无用之用'：环境描写、心理活动、配角互动、世界风俗，增加真实感。\n");
        }

        return sb.toString();
    }

    /**
     * 构建章节内容提示词（包含连贯性上下文）
     */
    public static String buildChapterContentPromptWithContext(NovelGenre genre, String novelSettings,
                                                              String chapterContext, int chapterNumber,
                                                              String recentChapterContent,
                                                              int totalChapters) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("你是一个专业的").append(genre.getDisplayName()).append("小说作家。\n");
        prompt.append("请根据以下设定和大纲，创作第").append(chapterNumber).append("章的完整内容。\n\n");

        // 小说设定
        prompt.append("=== 小说基础设定 ===\n");
        // Settings go in verbatim, and a null is appended as the text "null". The same holds for
        // chapterContext below.
        prompt.append(novelSettings).append("\n\n");

        // 基础设定标记处理规范
        prompt.append("【基础设定标记处理规范】\n");
        prompt.append("理解标记含义并正确转化：\n");
        prompt.append("• F-xxx（伏笔）→ 在正文中自然埋设悬念、线索、细节，为后续剧情做铺垫\n");
        prompt.append("• M-xxx（回忆）→ 在合适时机插入流畅的回忆场景，增强人物深度和情感\n");
        prompt.append("• T-xxx（任务）→ 将任务转化为具体的冒险、挑战、修炼过程等自然情节\n");
        prompt.append("• 【绝对禁止】正文中直接出现'F-001'、'M-003'、'T-005'、'伏笔ID'、'回忆编号'等标记\n");
        prompt.append("• 【绝对禁止】暴露基础设定的内部管理体系，读者不应看到任何技术性标记\n");
        prompt.append("• 【要求】所有设定元素必须自然融入叙事，像真正的小说家一样创作\n\n");

        // 【重要】总章节数强调
        if (totalChapters > 0) {
            prompt.append("=== 总章节规划 ===\n");
            prompt.append("该小说计划生成总共 ").append(totalChapters).append(" 章。\n");
            prompt.append("当前生成的是第 ").append(chapterNumber).append(" 章。\n\n");
        }

        // 前文上下文
        if (recentChapterContent != null && !recentChapterContent.isEmpty()) {
            // 截取后半部分
            int len = recentChapterContent.length();
            // This keeps the second half, and for odd lengths the middle character goes with it.
            // For example, 7 characters keep the last 4.
            String lastPart = recentChapterContent.substring(len / 2);

            prompt.append("=== 前面的章节内容 ===\n");
            prompt.append(lastPart).append("\n\n");

            prompt.append("【连贯性要求】\n");
            prompt.append("• 必须根据【前面的章节内容】自然续写，确保故事流畅衔接\n");
            prompt.append("• 严禁重复前文已发生的事件或对话\n");
            prompt.append("• 角色状态、位置、情绪必须与前章结尾保持一致\n");
            prompt.append("• 承接前章的情节线索和悬念，合理推进剧情\n\n");
        }

        // 本章大纲
        prompt.append("=== 本章大纲指导 ===\n");
        prompt.append(chapterContext).append("\n\n");

        prompt.append("【大纲执行要求】\n");
        prompt.append("• 严格按照【本章大纲指导】展开剧情，不得偏离或跳过\n");
        prompt.append("• 大纲中的每个要点都必须在正文中体现\n");
        prompt.append("• 在遵循大纲的前提下，可以丰富细节和对话\n\n");

        // 根据小说类型添加特定的内容要求
        appendGenreSpecificContentRequirements(prompt, genre, chapterNumber, totalChapters);
        appendContentOutputFormat(prompt, chapterNumber);

        return prompt.toString();
    }

    /**
     * User input comes right after the role line, so it precedes all planning text.
     */
    private static void appendPromptHeader(StringBuilder prompt, NovelGenre genre, String userInput, int totalChapters) {
        prompt.append("你是一位顶级").append(genre.getDisplayName()).append("小说设定与剧情结构策划大师，熟悉番茄、起点、晋江、SF轻小说的连载逻辑与爽文节奏。\n\n");

        // 🔥🔥🔥 最显眼位置：用户输入 🔥🔥🔥
        prompt.append("=== 【🔴 最高优先级：用户需求】 ===\n");
        prompt.append("用户输入：").append(userInput).append("\n\n");

        prompt.append("【⚠️ 核心要求 - 必须严格遵守】\n");
        prompt.append("1. **用户输入是最高指令**：你生成的所有设定必须严格按照用户输入的要求展开\n");
        prompt.append("2. **不得擅自改变用户意图**：\n");
        prompt.append("   • 如果用户指定了主角特征（性格/背景/能力），必须完全按照用户要求设定\n");
        prompt.append("   • 如果用户指定了故事背景（时代/地点/世界观），必须完全遵循\n");
        prompt.append("   • 如果用户指定了核心剧情（主线/冲突/目标），必须作为故事主线\n");
        prompt.append("   • 如果用户指定了特殊元素（金手指/系统/特殊设定），必须作为核心设定\n");
        prompt.append("3. **在用户要求的基础上扩展**：\n");
        prompt.append("   • 用户明确指定的内容 → 100%保留并详细展开\n");
        prompt.append("   • 用户未提及的内容 → 可以合理补充，但不能与用户要求冲突\n");
        prompt.append("   • 补充内容必须服务于用户的核心需求，而非替代或改变\n\n");

        prompt.append("【❌ 严禁行为】\n");
        prompt.append("❌ 严禁忽略用户输入中的关键要求\n");
        prompt.append("❌ 严禁用通用模板替代用户的具体要求\n");
        prompt.append("❌ 严禁擅自修改用户指定的主角设定、故事背景、核心剧情\n");
        prompt.append("❌ 严禁生成与用户要求相矛盾的设定\n\n");

        prompt.append("【✅ 正确做法】\n");
        prompt.append("✅ 仔细分析用户输入，提取所有明确要求和隐含需求\n");
        prompt.append("✅ 将用户要求作为设定的核心框架\n");
        prompt.append("✅ 在用户框架内进行创意扩展和细节补充\n");
        prompt.append("✅ 确保所有设定都能支撑用户想要的故事\n\n");

        prompt.append("请生成一份**完全符合用户要求**、可直接拿去写作或供AI生成正文的完整、系统、可持续扩展的【基础设定蓝图】。\n\n");

        // 总体规划与分卷概念说明
        prompt.append("=== 总体规划 ===\n");
        prompt.append("总章节数：").append(totalChapters).append("，请进行分卷与阶段化规划。\n\n");

        // The volume count, the chapter range and rule 4's bound all derive from totalChapters, so
        // they stay consistent with the stated total.
        int recommendedVolumes = calculateRecommendedVolumes(totalChapters);
        prompt.append("=== 重要概念说明 ===\n");
        prompt.append("1. **全局章节号**：全书唯一的连续编号（第1章、第2章...第").append(totalChapters).append("章）。这是最核心的定位坐标。\n");
        prompt.append("2. **分卷**：将长篇故事划分为").append(recommendedVolumes).append("个大阶段（卷）。\n");
        prompt.append("3. **双重定位**：在描述节点时，优先使用全局章节号，辅以卷内进度。例如：\"第250章（第二卷·第50章）\"。\n");
        prompt.append("4. **一致性**：所有事件、伏笔、等级提升的节点，必须在总章节数的范围内，严禁超出。\n\n");
    }
}
