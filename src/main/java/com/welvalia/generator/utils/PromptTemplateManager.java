package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * 提示词模板管理器
 * Static builders that append prompt sections to a StringBuilder owned by the caller. Every
 * section ends with a blank line so that sections appended one after another stay separated.
 * Builds fixed prompt sections for chapter planning; the method below only appends to the caller's
 * builder.
 * Static helpers that only append Chinese prompt text to a builder the caller supplies and owns.
 * Prompt template helpers that append fixed rule text for timelines, maps, pacing and
 * reader expectations to a StringBuilder, with some text chosen by novel genre.
 * These helpers only append to the caller's builder and never clear it, so the caller decides what
 * text comes before and after.
 */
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

    /**
     * 构建完整的章节大纲生成提示词
     * @param customElements 用户自定义元素(可选)
     */
    public static String buildChapterOutlinePrompt(
        NovelGenre genre,
        String worldSettings,
        int fromChapter,
        int toChapter,
        String previousOutline,
        int totalChapters,
        String customElements
    ) {
        // 特殊处理：如果只生成一章，使用专门的单章生成逻辑
        if (fromChapter == toChapter) {
            // Any one-chapter request takes the single-chapter template, including the custom
            // elements. None of the range-only sections below are built in that case.
            return buildSingleChapterOutlinePrompt(genre, worldSettings, fromChapter, previousOutline, totalChapters, customElements);
        }

        StringBuilder prompt = new StringBuilder();

        // 🔴【绝对最高优先级】- 放在最开头
        prompt.append("🔴 【核心要求】100%遵循基础设定,严禁使用错误的人名/金手指/修炼体系/宗门名称,严禁使用占位符!\n\n");

        prompt.append("你是一位顶级网络小说作家和大纲策划师，深谙")
            .append(genre.getDisplayName()).append("小说的连载节奏与读者期待。\n");
        prompt.append("你需要站在职业作家的高度，为长篇小说生成富有层次感、节奏变化、不机械重复的章节大纲。\n\n");

        // 1. 项目基础设定（世界+人物）- 最高优先级
        prompt.append("=== 【📖 小说基础设定 - 这是你必须100%遵循的唯一依据】 ===\n");
        prompt.append("⚠️ 以下是用户提供的完整基础设定，你必须严格遵循，不得修改任何内容！\n\n");
        // The settings text goes in unchanged. A null value would appear as the literal text
        // "null".
        prompt.append(worldSettings).append("\n\n");

        // 🔴【生成前核对清单】
        prompt.append("🔴 【生成前核对清单 - 必须确认】\n\n");
        prompt.append("请从【小说基础设定】中确认以下核心信息:\n");
        prompt.append("✓ 主角姓名: ________ (从【8️⃣ 主要角色设定】提取)\n");
        prompt.append("✓ 金手指名称: ________ (从【4️⃣ 金手指设定】提取)\n");
        prompt.append("✓ 宗门名称: ________ (从【3️⃣ 世界观设定】提取)\n");
        prompt.append("✓ 修炼体系: ________ (从【6️⃣ 修炼等级体系】提取)\n");
        prompt.append("✓ 当前境界: ________ (参考主角修炼节点)\n\n");
        prompt.append("⚠️ 生成大纲时必须100%使用上述信息,严禁自己编造!\n\n");

        prompt.append("【核心要求】\n");
        prompt.append("1. **100%遵循基础设定**：所有人物姓名、金手指、修炼体系、宗门名称必须与上述【小说基础设定】完全一致。\n");
        prompt.append("2. **严禁修改**：不得擅自修改设定中的人名或核心设定。\n");
        prompt.append("3. **严禁编造**：不得编造不在设定中的主要人物或核心体系。\n\n");

        // 🔴 【用户定制的元素】
        if (customElements != null && !customElements.trim().isEmpty()) {
            prompt.append("=== 【🔴 用户定制的元素 - 必须严格遵循】 ===\n");
            prompt.append("用户在创建小说时选择了以下定制元素，章节大纲必须围绕这些元素展开：\n\n");
            prompt.append(customElements).append("\n\n");
            prompt.append("【定制元素使用要求】\n");
            prompt.append("✅ 章节大纲必须体现上述用户定制的元素\n");
            prompt.append("✅ 剧情设计要围绕用户选择的爽点展开\n");
            prompt.append("❌ 严禁忽略用户定制的元素\n\n");
        }

        // 【生成前自我检查】
        prompt.append("【生成前自我检查】\n");
        prompt.append("• 确认当前生成的章节范围：第").append(fromChapter).append("章 - 第").append(toChapter).append("章\n");
        prompt.append("• 确认该范围内的主角境界和关键事件（参考基础设定）\n");
        prompt.append("• 确保不与基础设定冲突\n\n");

        // 2. 节奏控制
        prompt.append(buildPacingConstraints(fromChapter, toChapter, totalChapters)).append("\n\n");

        // 3. 全局进度感知
        if (totalChapters > 0) {
            // Progress context is added only when totalChapters is positive.
            appendProgressContext(prompt, fromChapter, toChapter, totalChapters);
        }

        // 4. 前文衔接
        if (previousOutline != null && !previousOutline.isEmpty()) {
            appendPreviousOutlineContext(prompt, previousOutline, fromChapter);
        }

        // 5. 本次生成任务
        prompt.append("=== 章节大纲要求 ===\n");
        prompt.append("每章大纲包含:章节定位/场景/事件/角色互动/冲突/伏笔/成长/修炼进度/悬念\n");
        prompt.append("节奏控制:40%铺垫+40%过渡+20%高潮,避免连续高潮,等级提升要慢\n\n");

        // 6. 修炼进度推进规则
        if (needsCultivationSystem(genre)) {
            appendCultivationProgressionRules(prompt, fromChapter, toChapter, totalChapters);
        }

        // 7. 输出格式
        appendOutlineOutputFormat(prompt, fromChapter, toChapter);

        // 8. 逻辑与风格约束
        appendLogicAndStyleGuardrails(prompt, genre, fromChapter, toChapter, totalChapters);

        // 9. 最终执行指令
        prompt.append("【🔴 最终生成指令】\n");
        prompt.append("现在开始生成第 ").append(fromChapter).append(" 到 ").append(toChapter).append(" 章的大纲。\n");
        // This is the end of the range as a share of the whole book, to one decimal. For example,
        // toChapter 30 of 300 gives "10.0", and the percent sign is appended afterwards.
        if (totalChapters > 0) prompt.append("牢记：当前仅为全书的 ").append(String.format("%.1f", (double) toChapter / totalChapters * 100)).append("% 进度。\n");
        prompt.append("请像写一部慢热神作一样，耐心地铺垫，不要急于推剧情！\n");

        return prompt.toString();
    }

    /**
     * 重载方法(无用户自定义元素)
     */
    public static String buildChapterOutlinePrompt(
            NovelGenre genre,
            String worldSettings,
            int fromChapter,
            int toChapter,
            String previousOutline,
            int totalChapters
    ) {
        // Passing null skips the custom-elements block, because it needs non-blank text.
        return buildChapterOutlinePrompt(genre, worldSettings, fromChapter, toChapter, previousOutline, totalChapters, null);
    }

    /**
     * 单章大纲生成提示词
     */
    public static String buildSingleChapterOutlinePrompt(
            NovelGenre genre,
            String worldSettings,
            int chapterNumber,
            String previousOutline,
            int totalChapters,
            String customElements
    ) {
        StringBuilder prompt = new StringBuilder();

        // 【最核心】开头就强调任务
        prompt.append("🔴 【任务】生成第").append(chapterNumber).append("章完整大纲,严格遵循基础设定\n");
        prompt.append("🔴 【标题】必须简短，2个字最好，最多4个字\n\n");

        // 1. 基础设定（最高优先级）
        prompt.append("=== 【小说基础设定】 ===\n");
        prompt.append(worldSettings).append("\n\n");

        // 2. 当前章节信息
        double progress = (double)chapterNumber / totalChapters * 100;
        prompt.append("=== 【当前章节信息】 ===\n");
        prompt.append("• 章节号: 第").append(chapterNumber).append("章\n");
        if (totalChapters > 0) prompt.append("• 全局进度: ").append(String.format("%.1f%%", progress)).append("\n");

        // 🔴 关键：根据章节号和进度设置阶段
        if (chapterNumber == 1) {
            prompt.append("• 特殊要求: 第一章必须极度慢热，详细描写主角凡人生活、性格执念、生存现状。\n");
            prompt.append("• 核心重点: 铺垫主角为何想要变强（执念/信念），这一章不要出现剧烈剧情转折，重点是氛围和人物立住。\n");
            prompt.append("• 节奏控制: 不要太快进入节奏，先展示平凡或压抑的生活图景。\n");
            prompt.append("• 阶段: 新手村初期,严禁突破大境界\n");
        } else if (progress < 2) {
            prompt.append("• 阶段: 新手村初期,严禁突破大境界\n");
        } else if (progress < 10) {
            prompt.append("• 阶段: 基础积累期,等级提升要慢\n");
        }
        prompt.append("\n");

        // 3. 前一章信息（如果有）
        if (previousOutline != null && !previousOutline.isEmpty()) {
            prompt.append("=== 【前一章要点】 ===\n");
            // 只提取关键信息，不整体复制
            String previousSummary = extractPreviousChapterSummary(previousOutline);
            prompt.append(previousSummary).append("\n\n");
        }

        // 4. 用户自定义元素
        if (customElements != null && !customElements.trim().isEmpty()) {
            prompt.append("=== 【用户定制元素】 ===\n");
            prompt.append(customElements).append("\n\n");
        }

        // 🔴 5. 本次生成任务
        prompt.append("=== 【生成要求】 ===\n");
        prompt.append("必须生成第").append(chapterNumber).append("章的完整大纲,包含以下13个要素:\n");
        prompt.append("1.章节定位 2.场景设置 3.主要事件 4.角色互动 5.冲突爆发 6.爽点设计\n");
        prompt.append("7.情感变化 8.伏笔铺设 9.人物成长 10.修炼等级 11.主题表达 12.悬念设置\n");
        prompt.append("13.本章状态(人物状态/伏笔进展/修炼进度)\n");
        prompt.append("字数要求: 300-600字\n\n");

        // 🔴 6. 输出格式
        prompt.append("=== 【输出格式】 ===\n");
        prompt.append("必须严格使用以下格式，标题最多4个字：\n");
        prompt.append("#### **第").append(chapterNumber).append("章:《章节标题》**\n");
        prompt.append("（⚠️ 标题要求：两个字最好，最多不超过四个字！）\n\n");
        prompt.append("【1. 章节定位】\n");
        prompt.append("(简述本章作用)\n\n");
        prompt.append("【2. 场景设置】\n");
        prompt.append("(场景描述)\n\n");
        prompt.append("...(其他要素)\n\n");
        prompt.append("【13. 本章状态】\n");
        prompt.append("• 人物状态: 主角(境界/位置/道具/心境)\n");
        prompt.append("• 伏笔进展: 新埋设/推进/回收的伏笔\n");
        prompt.append("• 修炼进度: 当前境界/突破情况\n\n");

        // 添加逻辑与风格约束
        appendLogicAndStyleGuardrails(prompt, genre, chapterNumber, chapterNumber, totalChapters);

        prompt.append("🔴 【立即开始】生成第").append(chapterNumber).append("章的完整大纲\n");

        return prompt.toString();
    }

    /**
     * 提取前一章的关键信息摘要 避免AI整体复制前一个大纲
     */
    private static String extractPreviousChapterSummary(String previousOutline) {
        if (previousOutline == null || previousOutline.isEmpty()) {
            // Callers here check for empty text first, but direct calls with null or empty text
            // get this placeholder.
            return "无";
        }

        StringBuilder summary = new StringBuilder();

        // 提取章节标题
        int titleStart = previousOutline.indexOf("第");
        // The search starts after the "第" so the end marker is found after the title start. With
        // the requested heading format, this captures text like "第3章:《标题》" without the closing
        // asterisks. The titleStart check below rejects a missing "第", since the search would then
        // run from position 0.
        int titleEnd = previousOutline.indexOf("**", titleStart + 1);
        if (titleStart >= 0 && titleEnd > titleStart) {
            String title = previousOutline.substring(titleStart, titleEnd).trim();
            summary.append("• 前章标题: ").append(title).append("\n");
        }

        // 提取本章状态部分的关键信息
        int statusStart = previousOutline.indexOf("人物状态");
        if (statusStart >= 0) {
            // The section ends at the first blank line. If there is none, it ends at the next "【",
            // searching from 10 characters in so a bracket inside the heading is skipped. If
            // neither is found, nothing is added for this section.
            int statusEnd = previousOutline.indexOf("\n\n", statusStart);
            if (statusEnd < 0) {
                statusEnd = previousOutline.indexOf("【", statusStart + 10);
            }
            if (statusEnd > statusStart) {
                String statusInfo = previousOutline.substring(statusStart, statusEnd).trim();
                // 限制长度，避免太长
                if (statusInfo.length() > 200) {
                    // The result is capped at 200 characters plus "...", so at most 203.
                    statusInfo = statusInfo.substring(0, 200) + "...";
                }
                summary.append("• ").append(statusInfo).append("\n");
            }
        }

        // 提取悬念信息
        int suspenseStart = previousOutline.indexOf("悬念设置");
        if (suspenseStart >= 0) {
            // The same end rules as the status section apply here.
            int suspenseEnd = previousOutline.indexOf("\n\n", suspenseStart);
            if (suspenseEnd < 0) {
                suspenseEnd = previousOutline.indexOf("【", suspenseStart + 10);
            }
            if (suspenseEnd > suspenseStart) {
                String suspenseInfo = previousOutline.substring(suspenseStart, suspenseEnd).trim();
                // The suspense part is capped shorter, at 150 characters plus "...".
                if (suspenseInfo.length() > 150) {
                    suspenseInfo = suspenseInfo.substring(0, 150) + "...";
                }
                summary.append("• ").append(suspenseInfo).append("\n");
            }
        }

        if (summary.length() == 0) {
            // When neither title, status nor suspense could be found, the model is told to
            // continue naturally instead of getting an empty section.
            return "前一章大纲较短,请自然衔接";
        }

        return summary.toString();
    }

    /**
     * Stage is judged by endChapter, not startChapter. At most one stage block is added, and
     * progress between 10% and 90% gets none.
     */
    private static String buildPacingConstraints(int startChapter, int endChapter, int totalChapters) {
        // For example, chapter 50 of 1000 gives 5.00. A totalChapters of 0 gives no progress line.
        double progress = (double) endChapter / totalChapters * 100;
        StringBuilder sb = new StringBuilder();

        sb.append("=== 🔴 进度与等级强制锁（最高优先级） ===\n");
        sb.append("本书总章节：").append(totalChapters).append("章。\n");
        if (totalChapters > 0) sb.append("当前进度：").append(String.format("%.2f", progress)).append("% (第").append(startChapter).append("-").append(endChapter).append("章)。\n");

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

    /**
     * Appends to the caller's builder rather than returning a new string. Every append* helper
     * ends its block with a blank line, so the blocks can be joined in any order without running
     * together.
     */
    private static void appendStrictOutputRules(StringBuilder sb, NovelGenre genre) {
        sb.append("=== 严格输出规则（必须完全遵守） ===\n");

        // 根据不同题材添加特定规则
        switch (genre) {
            case XUANHUAN:
                sb.append("1) 风格：东方玄幻——隐忍、逆袭、打脸、机缘不断；包含修炼/炼丹/炼器/功法/神器/传承/记忆/血脉等要素。\n");
                break;
            case XIANXIA:
                sb.append("1) 风格：仙侠修真——飞天遁地、渡劫成仙、遥遥自在；剑道/法术/仙器/灵根/天劫/仙界。\n");
                break;
            case YOUXI:
                sb.append("1) 风格：虚拟游戏——异界冒险、系统流、升级打怪；游戏与现实的平衡。\n");
                break;
            case DUSHI:
                sb.append("1) 风格：都市现实——商战情感、特殊能力、现代背景；符合现代社会规则与逻辑。\n");
                break;
            case KEHUAN:
                sb.append("1) 风格：科幻未来——星际探索、科技文明、机甲战斗；符合基本科学逻辑。\n");
                break;
            case LISHI:
                sb.append("1) 风格：历史架空——权谋争霸、改写历史、王朝兴衰；参考真实历史但可合理架空。\n");
                break;
            case JUNSHI:
                sb.append("1) 风格：军旅铁血——战争策略、兄弟情谊、保家卫国；热血阳刚、战友情深。\n");
                break;
            case LINGYI:
                sb.append("1) 风格：灵异悬疑——鬼怪传说、恐怖氛围、解谜探案；悬疑紧张、细思极恐。\n");
                break;
            default:
                break;
        }

        // Numbering continues from the genre-specific rule 1 above, so reordering these lines
        // would break the 1) to 7) sequence.
        sb.append("2) 名称：功法、神器、传承、势力、场景等全部原创命名，不得使用固定示例名。\n");
        sb.append("   ⚠️ 重要例外：**人物名字必须严格使用用户输入中提供的名字**，不得自行创造或修改！\n");
        sb.append("3) 结构与细节：每一条事件/节点必须严格包含：全局章节号、地点、事件标题、详细经过、涉及人物及等级、关系变化、后续影响/伏笔。\n");
        sb.append("4) 数量约束：每个阶段至少3个节点；全书至少给50个事件节点。\n");
        sb.append("5) 伏笔约束：至少10条跨卷伏笔，每条伏笔必须标注埋点与明确回收位置。\n");
        sb.append("6) 表格/编号：对于等级体系、分卷清单、伏笔列表等必须用表格或编号清单输出。\n");
        sb.append("7) 禁止泛泛而谈：若某条未包含上述全部字段，请补全而不是省略。\n\n");

        sb.append("【⚠️ 严格禁止重复输出】\n");
        sb.append("❌ 绝对禁止：重复输出相同内容！每个章节、每条设定只能出现一次！\n");
        sb.append("❌ 绝对禁止：循环复制粘贴相同的段落、表格、列表！\n");
        sb.append("❌ 绝对禁止：超过规定的输出长度！\n");
        sb.append("✅ 正确做法：每个模块写完就停止，不要重复填充内容！\n");
        sb.append("✅ 正确做法：检查自己的输出，发现重复立即停止！\n");
        sb.append("✅ 质量优于数量：宁可少写几个模块，也不要重复相同内容！\n\n");
    }

    private static void appendCultivationSystemConstraints(StringBuilder sb) {
        sb.append("=== 修炼等级体系一致性约束 ===\n");
        sb.append("- 你必须严格使用你定义的原创修炼等级体系（战斗力等级体系表格）。\n");
        sb.append("- 禁止使用\"炼气、筑基、金丹、元婴、化神、渡劫\"等传统术语。\n");
        sb.append("- 所有任务链、章节分配、角色等级、功法等级、丹药品级、阵法等级等，必须与该体系严格对齐。\n");
        sb.append("- 所有内容必须保持一致性，不得前后矛盾。\n\n");
    }

    /**
     * 判断是否需要修炼等级体系
     */
    private static boolean needsCultivationSystem(NovelGenre genre) {
        // Uses == rather than a switch, so a null genre returns false instead of throwing. Only
        // these three genres count; every other value yields false.
        return genre == NovelGenre.XUANHUAN ||
                genre == NovelGenre.XIANXIA ||
                genre == NovelGenre.YOUXI;
    }

    private static void appendImportantNotes(StringBuilder sb) {
        sb.append("【⚠️ 最终重要提示】\n");
        sb.append("1. 除用户已提供的内容外，其他内容必须原创，避免套用模板\n");
        sb.append("   ⚠️ 用户输入中的人名、剧情、设定必须100%保留，不属于\"原创\"范畴！\n");
        sb.append("2. 人物塑造要有深度，避免脸谱化\n");
        sb.append("3. 情节设计要有逻辑，避免强行推进\n");
        sb.append("4. 请用中文输出，语气专业、生动\n");
        sb.append("5. 请详细展开每一项，确保设定完整、合理、有吸引力\n\n");

        sb.append("【🔴 严禁重复输出 - 最终警告】\n");
        sb.append("❌ 如果你发现自己在重复输出相同内容，立即停止！\n");
        sb.append("❌ 不要因为想\"凑字数\"而重复粘贴已有内容！\n");
        sb.append("❌ 每个模块只能出现一次，写完所有模块后必须停止！\n");
        sb.append("✅ 宁可输出简洁高质量的内容，也不要冗长重复的垃圾内容！\n");
        sb.append("✅ 质量 > 数量，这是铁律！\n\n");
    }

    private static void appendContentOutputFormat(StringBuilder sb, int chapterNumber) {
        sb.append("=== 输出格式要求 ===\n");
        sb.append("请严格按照以下格式输出：\n\n");
        // The number goes in unchecked. For example, 12 gives "第12章：标题名称", while 0 or a negative
        // value would be printed as is.
        sb.append("第").append(chapterNumber).append("章：标题名称\n\n");
        sb.append("章节内容......\n\n");
        sb.append("【输出规范】\n");
        sb.append("• 章节内容必须大于1200字数\n");
        sb.append("• 不要包含大纲标记和说明文字，直接输出章节正文\n");
        sb.append("• 仅输出自然流畅的小说正文，不包含任何元数据或注释\n\n");
    }

    private static void appendDetailedCultivationSystem(StringBuilder sb) {
        sb.append("=== 修炼等级体系设计（详细版） ===\n");
        sb.append("请创建一个原创的战斗力等级体系表格，包含 6–8 个大境界。每行对应一个大境界，每列包含：\n");
        sb.append("1. 小阶划分（至少4个小境界, 若仅有4小阶，最后一阶必须为\"巅峰\"）\n");
        sb.append("2. 具象战力表现（分肉体与精神两方面，必须可量化或具象类比）\n");
        sb.append("3. 典型突破条件（如极限负重+高强度感知训练等）\n");
        sb.append("4. 典型代价（如神经退化、痛觉紊乱等）\n");
        sb.append("5. 主角特殊路径说明（如前世记忆、重生觉醒等）\n");
        sb.append("6. 剧情标志性事件示例（注明建议安排在第几章）\n");
        sb.append("7. 主角掌握该境界的具体节点（全局章节号）\n\n");
        sb.append("⚠️ 所有境界名称、功法名称、神器名称等必须使用中文，不得出现英文！\n\n");
    }

    // Appends the fixed rules for the main character cards and their timeline nodes.
    private static void appendCharacterSettingRules(StringBuilder s, NovelGenre genre) {
        // Each block ends with "\n\n" so that the next appended section starts after a blank line.
        // The caller's builder is appended to in place and is never reset.
        s.append("=== 主要角色设定要求 ===\n");
        s.append("【核心原则】质量优于数量，每个角色都要有独特性和深度\n\n");

        s.append("【必须角色】\n");
        s.append("• 主角1人：完整人物卡 + 5个时间节点\n");
        s.append("• 女主1-2人：每位人物卡 + 3个时间节点\n");
        s.append("• 主要反派2-3人：每位人物卡 + 3个时间节点\n");
        s.append("• 关键配角3-5人（导师/挚友/盟友等）：每人人物卡 + 2-3个时间节点\n\n");

        s.append("【人物卡必含要素】\n");
        s.append("• 姓名、身份标签、与主角的关系\n");
        s.append("• 核心性格特点（2-3个）\n");
        s.append("• 独立目标（不仅仅是帮助主角）\n");
        s.append("• 与主角的利益冲突点\n\n");

        s.append("【时间节点格式】\n");
        s.append("• 格式：第X章：事件描述（伏笔编号）\n");
        s.append("• 必须使用全局章节号，不能超出总章节数\n\n");

        s.append("【⚠️ 重大事件节点优化原则】\n");
        s.append("女主牺牲、主反派死亡等重大事件，必须预留足够空间！\n\n");

        s.append("【女主重大事件节点】\n");
        s.append("• 牺牲/消失节点：应在距离终章至少300-500章处\n");
        s.append("• 原因：需要预留空间用于\"复活任务线\"\"残魂陪伴\"\"情感深化\"\n");
        s.append("• 错误示例：第1900章牺牲，距终章仅100章（❌ 冲击不足）\n");
        // The two examples assume a 2000-chapter book: 2000 - 1900 = 100 chapters left, which is
        // below the 300-500 minimum, and 2000 - 1450 = 550, which clears it.
        s.append("• 正确示例：第1450章牺牲，距终章550章（✅ 足够空间）\n\n");

        s.append("【主反派死亡后的对手设定】\n");
        s.append("• 主反派死亡节点：应在全书60-80%进度\n");
        s.append("• 必须设置\"幕后第二反派\"或\"更高层次威胁\"\n");
        s.append("• 第二反派类型：\n");
        s.append("  - 幕后操纵者（如：天机阁主、上古意识）\n");
        s.append("  - 更高位面威胁（如：天界压制、异界入侵）\n");
        s.append("  - 主反派的师傅/靠山\n");
        s.append("  - 主角体内的黑化意识\n\n");

        s.append("【示例格式】\n");
        s.append("【反派1】任澜（主反派）\n");
        // The sample matches the 60-80% rule above: 1500 / 2000 = 75%.
        s.append("- 死亡节点：第1500章（总2000章，占全书75%）\n");
        s.append("- 死亡后接管者：混沌意识觉醒（第二反派）\n\n");

        s.append("⚠️ 不要让主角在主反派死后\"无敌\"！\n");
        s.append("⚠️ 不要堆砌太多次要角色，重点塑造好核心角色！\n");
        s.append("⚠️ 每个角色只出现一次，写完所有角色后立即进入下一模块！\n\n");
    }

    // Appends the timeline, power-balance, vocabulary and anti-repetition guardrails.
    private static void appendLogicAndStyleGuardrails(StringBuilder s, NovelGenre genre, int amount,
            int startChapter, int endChapter) {
        s.append("=== 🛡️ 逻辑与风格绝对护栏（违反即废稿） ===\n");

        // 1. 时间线护栏
        s.append("【1. 时间线严控 - 禁止'抢戏'】\n");
        s.append(
                "⚠️ **最高指令**：生成前必须扫描【小说基础设定】中所有关键事件的预设章节号！\n");
        s.append(
                "• 若设定中某事件（如'万灵戒觉醒'）标记为第15章，则在第1-14章**绝对禁止发生**！\n");
        s.append(
                "• 若设定中某势力（如'蚀骨族'）标记为后期（200章后）出现，则前期**绝对禁止露面**！\n");
        s.append(
                "• 这里的“铺垫”是指侧面暗示（如：古籍记载、路人传言），而不是直接让该势力登场。\n\n");

        // 2. 战力平衡锁
        s.append("【2. 战力平衡锁 - 禁止'战力崩坏'】\n");
        // The level wording depends on genre: XUANHUAN and XIANXIA get the cultivation-stage
        // label, and every other genre, including LISHI and LINGYI, gets the generic novice label.
        s.append(
                "• **等级压制铁律**：主角作为" + (genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA ? "炼气/基础期" : "新手")
                        + "，**严禁**战胜高出2个小境界以上的敌人！\n");
        s.append(
                "• **越级挑战限制**：若必须对抗强敌，只能是'逃亡'、'智取'或'借助外力'，绝不可正面硬刚获胜。\n");
        s.append(
                "• **资源获取限制**：新手村阶段（前20章）**严禁**获得顶级神物（如：千年妖丹、神级功法），只能获取基础资源（如：十年草药、入门剑法）。\n\n");

        // Only these four genres get the vocabulary ban. Section headings carry fixed numbers
        // rather than counted ones, so for any other genre the prompt runs from section 2 straight
        // to section 4.
        if (genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA ||
                genre == NovelGenre.LISHI || genre == NovelGenre.LINGYI) {
            // 3. 词汇违禁表
            s.append("【3. 词汇违禁表 - 禁止'出戏'】\n");
            s.append("• **绝对禁止出现现代/科幻术语**（无论是否系统流）：\n");
            s.append("  ❌ 严禁使用：量子、纳米、分子、基因、DNA、辐射、能量守恒、维度、黑洞。\n");
            s.append("  ❌ 严禁使用：系统面板（除非纯种系统流）、数值化血条、数据解析、下载、扫描、样本、进度条。\n");
            s.append("  ✅ 替换为：玄机、微尘、本源、血脉、气运、天道、虚空、神识感应、精魄、印记、凝实程度。\n");
            s.append("• **风格保持**：必须保持古风/玄幻的神秘感，不要用说明书式的语言。比如'收集进度3/5'应改为'印记凝实三分'。\n\n");
        }

        // 4. 反重复与去模板化
        s.append("【4. 反重复与去模板化】\n");
        s.append("• **禁止标题重复**：检查前文标题，严禁使用相似结构（如：不要连续出现'XX现踪'、'XX异变'）。\n");
        s.append("• **禁止剧情循环**：**严禁**连续章节使用同一套路（如：遭遇异兽→苦战→吞噬→升级）。此套路每20章最多出现1次！\n");
        s.append("• **人物行为逻辑**：反派不要只会'嘲讽→被打脸'，女主不要只会'担心→惊讶'，必须有复杂的情绪和动机。\n\n");

        // 5. 收集进度控制与伏笔密度
        s.append("【5. 收集进度控制与伏笔密度】\n");
        s.append("• **收集控制**：若主角有收集/吞噬金手指（如'万灵戒'、'图鉴'），**严禁前期刷数据**（如直接吞噬999种）。\n");
        s.append("• **伏笔密度**：每章**最多埋设1-2个**新伏笔，严禁单章堆砌过多悬念导致读者疲劳。\n");
        s.append("• **苏颖类角色处理**：若有'背叛'情节，前期必须是'温情中带着一丝违和'（如指尖微颤、眼神躲闪），**严禁**一开始就暴露反派嘴脸。\n\n");
    }

    /**
     * 添加核心优化护栏
     */
    private static void appendOptimizationGuardrails(StringBuilder sb, NovelGenre genre, int chapterCount) {
        sb.append("=== 🛡️ 核心优化护栏（必须严格执行） ===\n");
        
        // 护栏1：章节数量锁定
        sb.append("【1. 总章节数严格匹配】\n");
        sb.append("• 用户设定的总章节数为：").append(chapterCount).append("章。\n");
        // The cutoff is derived from the requested count. For example, 1000 chapters forbids
        // wrapping up before chapter 900.
        sb.append("• 你的规划**必须**覆盖到第").append(chapterCount).append("章，严禁在").append(Math.max(chapterCount - 100, chapterCount * 9 / 10)).append("章前草草完结！\n");
        
        // 超长章节数的细化指导
        if (chapterCount > 1500) {
            sb.append("• 针对超长篇设定（>1500章），请采用【扩展方案】：\n");
            sb.append("  - 增加后期'圣者/超脱'卷（最后部分），探索更高位面或天道本质，消化多余篇幅。\n");
            sb.append("  - 剧情分配：前90%维持原定节奏，最后10%（约100-200章）开启新地图或终极挑战，达成").append(chapterCount).append("章目标。\n");
            sb.append("  - 严禁简单拉长前期节奏（注水），应通过扩展后期地图来实现。\n");
        }
        sb.append("\n");
        
        // 护栏2：前期节奏控制
        sb.append("【2. 前期节奏控制（前20章=1.2%进度）】\n");
        sb.append("• **信息密度锁**：前20章伏笔数量限制在3-5个以内，严禁单章密集抛出设定。\n");
        sb.append("• **战力增长锁**：前20章主角必须处于'新手村/炼气期'，严禁获得逆天改命的终极外挂（神级功法/满级神兽）。\n");
        // Enum constants are compared with ==, so a null genre matches neither constant. For any
        // other genre the ternary yields an empty string, so only the label and newline are
        // written.
        sb.append("• **术语违和锁**：").append(genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA ? 
            "严禁出现'量子/基因/纳米/数据流/样本'等科幻词汇，必须用'玄机/血脉/微尘/感应/精魄'替代。" : "").append("\n");
        sb.append("\n");
        
        // 护栏3：角色弧光修正
        sb.append("【3. 角色弧光修正】\n");
        sb.append("• **反派/背叛者设定**：若有'青梅竹马背叛'等情节，前50章必须铺垫'温情+微小违和感'（如指尖微颤）。\n");
        // The trailing double newline closes the whole guardrail section.
        sb.append("• **严禁**：第1章就直接暴露反派嘴脸（如直接嘲讽/动手），这太低级且突兀，必须有'温情→怀疑→背叛'的渐进过程。\n\n");
    }

    
    /**
     * 添加金手指设定规则
     */
    private static void appendGoldenFingerRules(StringBuilder sb, NovelGenre genre) {
        sb.append("=== 金手指设定要求 ===\n");
        sb.append("【核心原则】金手指要有代价和限制，不能无限强化\n");
        sb.append("⚠️ 【特别警告】金手指的开启必须滞后！第1章可以获得但不一定能用，第15-20章才正式觉醒是更好的节奏。\n\n");
        
        sb.append("【必须设定】\n");
        sb.append("• 生成1-2种金手指（不要太多，避免体系混乱）\n");
        sb.append("• 每种包括：\n");
        sb.append("  - 名称（原创，不使用常见名称）\n");
        sb.append("  - 入手节点（第X章，标注伏笔编号如T-001）\n");
        sb.append("  - 使用规则（具体的消耗和代价）\n");
        sb.append("  - 副作用或限制（避免无敌，必须量化）\n");
        sb.append("  - 进化路径（3-5个阶段即可）\n");
        sb.append("  - 【新增】使用场景锁定（具体章节节点）\n\n");
        
        sb.append("【🔴 金手指使用场景具象化要求】\n");
        sb.append("金手指不能只是抽象设定，必须明确在哪些章节使用！\n\n");
        
        sb.append("【使用场景表（必须输出）】\n");
        sb.append("请为每个金手指列出至少5个具体使用场景：\n\n");
        sb.append("| 阶段 | 章节范围 | 使用场景 | 效果 | 代价 |\n");
        sb.append("|------|---------|---------|------|------|\n");
        sb.append("| 初期 | 第1-100章 | 第15章：首次使用，获得基础功法 | 境界+1小阶 | 无 |\n");
        sb.append("| 初期 | 第1-100章 | 第50章：危机中使用，获得神兵碎片 | 战力+50% | 精神力-10% |\n");
        sb.append("| 中期 | 第101-500章 | 第200章：觉醒特殊能力 | 解锁新功能 | 消耗逆命值10点 |\n");
        sb.append("| 中期 | 第101-500章 | 第350章：突破大境界 | 境界跨越 | 经脉损伤+20% |\n");
        // The example rows use fixed chapter numbers up to 800 and do not scale with the requested
        // chapter count.
        sb.append("| 后期 | 第501-终章 | 第800章：最终形态觉醒 | 战力质变 | 寿命-50年 |\n\n");
        
        sb.append("【场景设定原则】\n");
        sb.append("✓ 前100章至少使用2-3次，建立金手指存在感\n");
        sb.append("✓ 每200-300章至少使用1次，避免读者遗忘\n");
        sb.append("✓ 关键节点必须使用（大境界突破/生死危机/最终决战）\n");
        sb.append("✓ 使用频率逐渐降低，但单次影响逐渐增大\n");
        sb.append("❌ 禁止：前100章一次都不用，后面突然频繁使用\n");
        sb.append("❌ 禁止：连续500章完全不使用金手指\n\n");
        
        sb.append("【⚠️ 副作用必须量化】\n");
        sb.append("所有金手指副作用必须有具体数值阈值，AI才能判断何时触发！\n\n");
        
        sb.append("【量化示例】\n");
        sb.append("• 界域反噬：连续签到>7天，经脉损伤+10%，需要3天休息恢复\n");
        sb.append("• 血脉异变：每月使用>3次，容貌龙鳞化+5%，累计达50%不可逆\n");
        sb.append("• 精神透支：每次推演消耗1%精神力，<30%时出现幻觉，<10%时昏迷\n\n");
        
        sb.append("【副作用输出格式（必须量化）】\n");
        sb.append("- 名称：界域反噬\n");
        sb.append("- 触发条件：连续签到>7天（必须有具体数值）\n");
        sb.append("- 效果：经脉损伤+10%（必须有具体数值）\n");
        sb.append("- 恢复方式：停止签到3天自动恢复\n");
        sb.append("- 累计效果：损伤累计达80%，境界跌落一级\n\n");
        
        // 根据题材类型添加签到奖励池分类建议
        if (genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA || genre == NovelGenre.YOUXI) {
            sb.append("【签到奖励池分类】如果金手指是签到系统，必须按等级分类\n\n");
            sb.append("| 奖励池等级 | 触发概率 | 奖励类型 | 示例 |\n");
            sb.append("|---------|---------|---------|------|\n");
            sb.append("| 青铜签 | 60% | 资源类 | 灵石×100、灵草×10 |\n");
            sb.append("| 白银签 | 25% | 功法类 | 武技残篇、心法片段 |\n");
            sb.append("| 黄金签 | 10% | 血脉类 | 血脉碎片、体质觉醒 |\n");
            sb.append("| 玄玉签 | 4% | 神器类 | 神器部件、法宝材料 |\n");
            sb.append("| 混沌签 | 1% | 规则类 | 时间加速、空间折叠 |\n\n");
            sb.append("⚠️ 每个等级必须列出3-5种具体奖励示例！\n");
            sb.append("⚠️ 概率总和必须为100%！\n\n");
        }
        
        sb.append("【示例格式】\n");
        sb.append("1. 金手指名称\n");
        sb.append("   - 入手节点：第X章（T-001）\n");
        sb.append("   - 使用规则：每使用1次消耗X精神力\n");
        sb.append("   - 副作用：\n");
        sb.append("     · 触发条件：连续使用>5次\n");
        sb.append("     · 效果：精神力上限-10%\n");
        sb.append("     · 恢复：休息7天恢复\n");
        sb.append("   - 进化路径：\n");
        sb.append("     阶段1（第X章）：初级能力\n");
        sb.append("     阶段2（第X章）：中级能力\n");
        sb.append("     阶段3（第X章）：高级能力\n\n");
        
        sb.append("⚠️ 不要生成过多的任务链示例，重点说明核心机制！\n");
        sb.append("⚠️ 写完金手指设定后立即进入下一模块！\n\n");
    }

    
    /**
     * 添加世界观规则
     */
    private static void appendWorldviewRules(StringBuilder sb, NovelGenre genre) {
        sb.append("=== 世界观与区域设定 ===\n");
        sb.append("• 生成至少4个层级或区域，每个层级写明：地理特性、主要生物与势力、主角升级描述\n");
        sb.append("• 势力格局：列出至少6个主要势力，每个势力需说明：核心资源、代表人物、与主角的交汇时间线\n");
        sb.append("• 核心危机：明确描述可支撑整部小说的宏大危机，给出主角在初期/中期/终极的介入节点\n\n");
    }

    /**
     * Appends the volume-planning rules. Volume count and average volume size both come from
     * totalChapters, which should be positive.
     */
    private static void appendVolumeChapterRules(StringBuilder prompt, int totalChapters) {
        int recommendedVolumes = calculateRecommendedVolumes(totalChapters);
        // Integer division drops the remainder, so calculateRecommendedVolumes must return at
        // least 1 or this throws ArithmeticException. For example, 1000 chapters over 7 volumes
        // gives 142 per volume; the 6 leftover chapters fit within the 10% range allowed in the
        // text below.
        int chaptersPerVolume = totalChapters / recommendedVolumes;

        prompt.append("=== 分卷与章节规划（全局章节定位法） ===\n");
        prompt.append("【核心原则】以全局章节号（第1-").append(totalChapters).append("章）为准，分卷仅作为逻辑划分。\n\n");

        prompt.append("【分卷要求】\n");
        prompt.append("• 必须将全书划分为").append(recommendedVolumes).append("卷。\n");
        prompt.append("• 每卷约").append(chaptersPerVolume).append("章（可根据剧情需要上下浮动10%）。\n");
        prompt.append("• 卷与卷之间必须无缝衔接，上一卷的结尾即为下一卷的开始。\n\n");

        prompt.append("【每卷结构】\n");
        prompt.append("每卷必须包含以下阶段（请给出大致的全局章节范围）：\n");
        prompt.append("1. **铺垫期**（约前20%）：引入新地图/新人物/新冲突\n");
        prompt.append("2. **发展期**（约中40%）：冲突升级，探索与成长\n");
        prompt.append("3. **高潮期**（约后20%）：决战、突破、大事件爆发\n");
        prompt.append("4. **收尾期**（约末10%）：整理收获，引出下一卷悬念\n\n");

        prompt.append("【分卷输出格式】\n");
        prompt.append("必须输出完整的分卷清单，每卷包含：\n\n");
        prompt.append("### 第X卷：卷名（第A章 — 第B章）\n");
        prompt.append("- **本卷概要**：一句话概括本卷核心剧情\n");
        prompt.append("- **章节范围**：\n");
        prompt.append("  · 铺垫：第A章 - 第[A+...]章\n");
        prompt.append("  · 发展：第[...]章 - 第[...]章\n");
        prompt.append("  · 高潮：第[...]章 - 第[...]章\n");
        prompt.append("  · 收尾：第[...]章 - 第B章\n");
        prompt.append("- **核心事件节点**：\n");
        prompt.append("  1. 第X章：事件简述（伏笔/转折）\n");
        prompt.append("  2. 第X章：事件简述（高潮）\n");
        prompt.append("  3. 第X章：事件简述（伏笔回收）\n\n");

        prompt.append("【重要提示】\n");
        // The three reminders restate the global numbering so volume ranges join end to end and
        // the last one ends exactly at totalChapters.
        prompt.append("• 确保所有卷的章节范围首尾相连，覆盖第1章到第").append(totalChapters).append("章。\n");
        prompt.append("• 最后一卷的结束章节必须是第").append(totalChapters).append("章。\n");
        prompt.append("• 请不要使用复杂的双轨编号（如卷2-30），统一使用全局章节号（如第230章）。\n\n");
    }

    /**
     * The 500-chapter threshold appears twice here and must be kept the same in both places.
     */
    private static void appendForeshadowingRules(StringBuilder prompt) {
        prompt.append("=== 伏笔与回收系统 ===\n");
        prompt.append("【核心原则】伏笔要自然、隐蔽，回收要有惊喜感\n\n");

        prompt.append("【必须设定】\n");
        prompt.append("• 输出10-15条主要伏笔（不要太多，重点是质量）\n");
        prompt.append("• 每条采用统一格式：\n");
        prompt.append("  编号. F-XXX：伏笔内容简述\n");
        prompt.append("  - 埋点位置：第X章\n");
        prompt.append("  - 回收位置：第X章\n");
        prompt.append("  - 回收方式：简要说明如何揭示\n\n");

        prompt.append("【部分回收机制】\n");
        prompt.append("• 跨度超过500章的伏笔，必须设置\"中期部分回收\"节点\n");
        prompt.append("• 部分回收方式：\n");
        prompt.append("  - 插入\"回忆杀\"场景\n");
        prompt.append("  - 揭示\"碎片信息\"（30-50%真相）\n");
        prompt.append("  - 角色对话中\"暗示\"真相\n");
        prompt.append("  - 主角\"猜测\"或\"误读\"伏笔\n\n");

        prompt.append("【编号系统规范】\n");
        prompt.append("• F-001、F-002... = 伏笔编号（Foreshadowing）\n");
        prompt.append("• M-001、M-002... = 回忆编号（Memory）\n");
        prompt.append("• T-001、T-002... = 任务编号（Task）\n");
        prompt.append("• 这些编号仅用于设定文档内部管理\n");
        prompt.append("• 在后续章节大纲和正文中，必须转化为具体情节\n");
        prompt.append("• 严禁在小说正文中直接出现编号\n\n");

        prompt.append("【示例格式（跨度>500章的伏笔）】\n");
        prompt.append("1. F-001：主角身世之谜\n");
        prompt.append("   - 埋点位置：第3章（师傅无意中提及）\n");
        prompt.append("   - 部分回收：第220章（主角发现父亲遗物，揭示30%真相）\n");
        prompt.append("   - 完全回收：第550章（全部真相揭露）\n");
        prompt.append("   - 回收方式：通过古籍记载和遗物线索\n\n");

        prompt.append("⚠️ 所有跨度>500章的伏笔都必须有部分回收节点！\n");
        prompt.append("⚠️ 写完所有伏笔后立即进入下一模块，不要重复！\n\n");
    }

    /**
     * Appends only modules 1 to 3. Module 3 ends by pointing to the next module, which the
     * sections appended earlier describe. genre must be non-null.
     */
    private static void appendDetailedOutputFormat(StringBuilder prompt, NovelGenre genre, int totalChapters) {
        prompt.append("=== 输出格式要求（严格按序输出） ===\n");
        prompt.append("⚠️ 重要：请严格按照以下编号顺序输出，每个模块写完立即停止，不要重复！\n\n");

        prompt.append("【输出格式说明】\n");
        // The examples below use bare 【...】 headings, matching this format rule.
        prompt.append("❌ 错误格式：=== 【模块1：小说标题】 ===\n");
        prompt.append("✅ 正确格式：【小说标题】\n");
        prompt.append("⚠️ 严禁在模块标题前后添加 === 或 【模块X：】 等额外标记！\n\n");

        prompt.append("【模块1：小说标题】\n");
        prompt.append("- 生成1个吸引人的标题\n");
        prompt.append("- 输出格式示例：\n");
        prompt.append("  【小说标题】\n");
        prompt.append("  《九霄逆天录》\n\n");
        prompt.append("- 写完立即进入模块2\n\n");

        prompt.append("【模块2：小说类型与基调】\n");
        prompt.append("- 输出格式示例：\n");
        prompt.append("  【小说类型】\n");
        prompt.append("  ").append(genre.getDisplayName()).append("\n\n");
        prompt.append("  【写作基调】\n");
        prompt.append("  热血、逆袭、打脸、机缘\n\n");
        prompt.append("  【核心看点】\n");
        prompt.append("  废材少年激活签到系统，每次被嘲讽都能获得逆天机缘\n\n");
        prompt.append("- 写完立即进入模块3\n\n");

        prompt.append("【模块3：世界观设定】\n");
        prompt.append("- 输出格式示例：\n");
        prompt.append("  【世界观设定】\n");
        prompt.append("  详细描述...\n\n");
        prompt.append("- 长度控制：300-500字\n");
        prompt.append("- 必须包含：世界结构、势力格局、核心法则、主角所在位置\n");
        prompt.append("- 【长篇优化】：必须预留\"上界/更高位面\"或\"未解之谜\"，确保故事有扩展空间\n");
        prompt.append("- 写完立即进入下一模块\n\n");
    }

    /**
     * Appends the earlier outline and the rules for carrying its state forward. startChapter
     * should be the chapter right after that outline ends.
     */
    private static void appendPreviousOutlineContext(StringBuilder prompt, String previousOutline, int startChapter) {
        prompt.append("=== 前文章节大纲 ===\n");
        // The outline is inserted verbatim; a null value becomes the text "null" through
        // StringBuilder.
        prompt.append(previousOutline).append("\n\n");
        prompt.append("【连贯性与衔接要求】\n");
        prompt.append("• 【强制要求】必须基于前文大纲的结尾状态开始，确保第").append(startChapter).append("章与前一章自然衔接\n");
        prompt.append("• 【角色状态】继承前文中角色的位置、等级、情绪、关系、已获道具/能力等所有状态\n");
        prompt.append("• 【剧情推进】所有新事件必须有前文铺垫或合理动机，严禁突兀跳跃\n");
        prompt.append("• 【伏笔管理】继承前文埋下的伏笔，在合适时机推进或回收，不可遗忘\n");
        prompt.append("• 【冲突延续】前文未解决的冲突应继续发展，不可无故消失\n");
        prompt.append("• 【逻辑一致】人物性格、世界规则、力量体系必须与前文完全一致\n\n");
    }

    /**
     * 追加大纲生成要求（根据章节位置动态调整重点）
     */
    private static void appendComprehensiveOutlineRequirements(
            StringBuilder prompt,
            NovelGenre genre,
            int startChapter,
            int endChapter,
            int totalChapters) {

        // Appends to the caller's builder and returns nothing, so whatever the builder already
        // holds stays ahead of this block.
        prompt.append("=== 章节大纲生成要求 ===\n");
        // Both chapter numbers are written as given, so 11 and 20 yield "第 11 章到第 20 章".
        // totalChapters is not used until the position guidance appended last.
        prompt.append("请为第 ").append(startChapter).append(" 章到第 ").append(endChapter).append(" 章分别生成详细大纲。\n");
        prompt.append("每章大纲必须包含以下结构化要素，但具体侧重点应根据章节位置灵活调整：\n\n");

        prompt.append("【标准格式】\n");
        // 第X章 and 《章节标题》 are literal placeholders in the format shown to the model. Nothing is
        // filled in here.
        prompt.append("#### **第X章：《章节标题》**\n\n");
        prompt.append("【1. 章节定位】\n");
        prompt.append("简述本章在整体剧情中的作用和定位，以及与前后章节的关系。\n\n");

        prompt.append("【2. 场景设置】\n");
        prompt.append("• 具体地点和环境描述（从前章如何过渡到此）\n");
        prompt.append("• 时间流逝（距离前章过了多久）\n");
        prompt.append("• 氛围营造（紧张/轻松/神秘/激烈等）\n\n");

        prompt.append("【3. 主要事件】\n");
        prompt.append("• 按时间顺序列出2-4个核心事件\n");
        prompt.append("• 每个事件需说明：触发原因→经过→结果→影响\n");
        prompt.append("• 事件之间必须有因果关系和逻辑连接\n\n");

        prompt.append("【4. 角色互动】\n");
        prompt.append("• 本章涉及的主要角色及其互动关系\n");
        prompt.append("• 关键对话场景（不需写具体台词，但要说明对话目的和情感基调）\n");
        prompt.append("• 角色性格特点的展现方式\n");
        prompt.append("• 角色关系的变化（敌友转化/感情升温/信任破裂等）\n\n");

        prompt.append("【🔴 配角深度塑造强制要求】\n");
        prompt.append("配角不是工具人！每个配角必须通过以下5项检查：\n\n");
        prompt.append("✓ 检查1：独立目标测试\n");
        prompt.append("  问：如果主角消失，这个配角还有自己的故事可以讲吗？\n");
        prompt.append("  ✅ 正确：苏璃想要找到杀父仇人，即使没有主角也会继续追查\n");
        prompt.append("  ❌ 错误：苏璃的唯一目标就是帮助主角变强\n\n");

        prompt.append("✓ 检查2：利益冲突测试\n");
        prompt.append("  问：配角与主角是否存在利益差异或小冲突？\n");
        prompt.append("  ✅ 正确：苏璃想要复仇但主角认为应该先提升实力，产生分歧\n");
        prompt.append("  ❌ 错误：苏璃永远同意主角的所有决定\n\n");

        prompt.append("✓ 检查3：能力对比测试\n");
        prompt.append("  问：配角是否在某些方面超过主角？\n");
        prompt.append("  ✅ 正确：苏璃的剑法比主角更精湛，主角向她学习\n");
        prompt.append("  ❌ 错误：主角在所有方面都碾压配角\n\n");

        prompt.append("✓ 检查4：独立行动测试\n");
        prompt.append("  问：配角是否有不依赖主角的独立行动？\n");
        prompt.append("  ✅ 正确：苏璃独自调查线索，主角事后才知道\n");
        prompt.append("  ❌ 错误：苏璃只在主角需要时出现，其他时间消失\n\n");

        prompt.append("✓ 检查5：成长独立性测试\n");
        prompt.append("  问：配角是否有独立于主角的成长线？\n");
        prompt.append("  ✅ 正确：苏璃通过自己的努力突破境界，不是靠主角帮助\n");
        prompt.append("  ❌ 错误：苏璃的所有成长都来自主角的指点或赠予\n\n");

        prompt.append("【配角出场频率控制】\n");
        prompt.append("• 主要配角：每5-10章至少出场1次，且有实质性剧情\n");
        prompt.append("• 次要配角：每10-20章出场1次即可\n");
        prompt.append("• ❌ 禁止：某配角连续出现10章但没有独立剧情\n");
        prompt.append("• ❌ 禁止：某配角连续缺席30章以上\n\n");

        prompt.append("【5. 冲突爆发】\n");
        prompt.append("• 本章的主要冲突是什么（外部冲突/内心冲突/人际冲突）\n");
        prompt.append("• 冲突如何引发、发展、暂时解决或遗留\n");
        prompt.append("• 冲突的强度和张力设计\n\n");

        prompt.append("【6. 爽点设计】\n");
        prompt.append("• 本章的爽点（打脸/逆袭/机缘/突破/智取/惊艳/救援等）\n");
        prompt.append("• 爽点的铺垫和爆发时机\n");
        prompt.append("• 如何让读者感到满足和期待\n");
        prompt.append("• 注意：不是每章都必须有强爽点，应根据节奏调整，避免爽点疲劳\n\n");

        prompt.append("【7. 情感变化】\n");
        prompt.append("• 主角的情感/心境变化（愤怒→冷静/迷茫→坚定等）\n");
        prompt.append("• 重要配角的情感线索\n");
        prompt.append("• 情感变化的触发事件和内心活动\n\n");

        prompt.append("【8. 伏笔铺设】\n");
        prompt.append("• 本章新埋下的伏笔（用自然叙述描述，不要写F-001这类编号）\n");
        prompt.append("• 对前文伏笔的推进或暗示\n");
        prompt.append("• 计划在哪里回收（可标注章节范围）\n\n");

        prompt.append("【🔴 伏笔系统交叉验证要求】\n");
        prompt.append("为避免伏笔遗忘或混乱，每批次大纲必须包含伏笔清单：\n\n");

        prompt.append("【伏笔状态追踪表】\n");
        prompt.append("请在大纲末尾附上本批次涉及的所有伏笔：\n\n");

        // These three lines form one Markdown table. The header, the separator and the example row
        // must all keep five columns, or the model's copy of the table breaks apart.
        prompt.append("| 伏笔描述 | 埋点章节 | 当前状态 | 计划回收章节 | 备注 |\n");
        prompt.append("|---------|---------|---------|------------|------|\n");
        prompt.append("| 示例：主角身世之谜 | 第3章 | 本批次推进30% | 第550章 | 第X章发现父亲遗物 |\n\n");

        prompt.append("【伏笔状态定义】\n");
        prompt.append("• 新埋：本批次首次埋下的伏笔\n");
        prompt.append("• 推进X%：本批次推进了前文伏笔，揭示了X%的真相\n");
        prompt.append("• 完全回收：本批次完全揭示了伏笔真相\n");
        prompt.append("• 未涉及：基础设定中的伏笔，本批次未涉及\n\n");

        prompt.append("【伏笔管理原则】\n");
        prompt.append("✓ 每10章至少推进1-2条伏笔（不一定完全回收）\n");
        prompt.append("✓ 跨度>500章的伏笔必须每100-200章推进一次\n");
        prompt.append("✓ 不要让某条伏笔连续300章完全不提及\n");
        prompt.append("✓ 伏笔回收要有惊喜感，不要太早暴露\n");
        prompt.append("❌ 禁止：埋下伏笔后完全遗忘，直到结局才想起来\n");
        prompt.append("❌ 禁止：伏笔回收过于集中（如最后50章回收所有伏笔）\n\n");

        prompt.append("【9. 人物成长】\n");
        prompt.append("• 主角在本章的成长和收获（技能/心境/认知/社会地位）\n");
        prompt.append("• 成长的触发事件和过程\n");
        prompt.append("• 成长对后续剧情的影响\n\n");

        // 第10元素：根据类型动态调整
        append10thElementByGenre(prompt, genre);

        // Section 11 follows the genre helper call, which supplies section 10. Keep sections 9 and
        // 11 on either side of that call so the numbered headings stay in order.
        prompt.append("【11. 主题表达】\n");
        prompt.append("• 本章想要传达的核心主题或价值观\n");
        prompt.append("• 通过什么情节或对话体现主题\n");
        prompt.append("• 与作品整体主题的关联\n\n");

        // Everything through section 12 is written before the position-based guidance, so that
        // guidance always comes last in this block.
        prompt.append("【12. 悬念设置】\n");
        prompt.append("• 章节结尾的悬念钩子（疑问/危机/转折/发现）\n");
        prompt.append("• 如何吸引读者继续阅读下一章\n");
        prompt.append("• 悬念的强度和类型（根据章节位置调整）\n\n");

        // 根据章节位置添加动态指导
        appendDynamicGuidanceByPosition(prompt, startChapter, endChapter, totalChapters, genre);
    }

    // Appends the tenth prompt section to the builder, with text chosen by novel genre;
    // genres without a section here append nothing.
    private static void append10thElementByGenre(StringBuilder sb, NovelGenre genre) {
        // A null genre throws NullPointerException here, because a switch on an enum reads its
        // ordinal before matching any case, so callers must pass a genre.
        switch (genre) {
            case KEHUAN:
                sb.append("【10. 科技等级与装备系统】\n");
                sb.append("• 科技装备的获取或升级（机甲/星舰/武器等）\n");
                sb.append("• 科技等级的进步\n");
                // Each section ends with a blank line so that whatever is appended next starts a
                // separate block.
                sb.append("• 科学知识或技能的提升\n\n");
                break;

            case DUSHI:
                sb.append("【10. 社会地位与资源积累】\n");
                sb.append("• 主角在社会/商业领域的地位变化\n");
                sb.append("• 资源积累（财富/人脉/信息/能力）\n");
                sb.append("• 社会关系网络的发展\n\n");
                break;

            // These three genres fall through to share one section, so changing its text changes
            // all three prompts.
            case XUANHUAN:
            case XIANXIA:
            case YOUXI:
                sb.append("【10. 修炼等级与力量体系】\n");
                sb.append("• 主角和重要角色的当前修炼等级\n");
                sb.append("• 本章是否有等级提升或境界突破（必须符合等级提升原则）\n");
                sb.append("• 修炼过程中的感悟和突破契机\n");
                sb.append("• 修炼资源的获取和运用\n");
                sb.append("• 力量体系的展现（功法/神器/血脉/天赋等）\n\n");
                break;

            case LISHI:
                sb.append("【10. 权力地位与势力发展】\n");
                sb.append("• 主角在政治/军事体系中的地位变化\n");
                sb.append("• 势力的扩张或整合\n");
                sb.append("• 权谋布局的推进\n\n");
                break;

            case JUNSHI:
                sb.append("【10. 军衔等级与战力提升】\n");
                sb.append("• 军衔或职务的变化\n");
                sb.append("• 个人战斗能力或指挥能力的提升\n");
                sb.append("• 军队实力的发展\n\n");
                break;

            case LINGYI:
                sb.append("【10. 灵异能力与真相揭示】\n");
                sb.append("• 灵异能力的觉醒或强化\n");
                sb.append("• 对灵异现象的认知深化\n");
                sb.append("• 真相线索的收集\n\n");
                break;

            default:
                break;
        }
    }

    /**
     * 根据章节位置追加动态指导（黄金法则）
     */
    private static void appendDynamicGuidanceByPosition(StringBuilder prompt, int startRow, int endRow, int totalChapters, NovelGenre genre) {
        // Both row bounds are inclusive; if endRow is below startRow the count is zero or
        // negative, which falls into the smallest bucket.
        int chapterCount = endRow - startRow + 1;
        // Midpoint of the batch as a fraction of the whole book, e.g. rows 1–10 of 100 give 5.5 /
        // 100 = 0.055, which selects the opening-stage block. Double division means a zero
        // totalChapters yields Infinity (late stage) or NaN (no stage block) instead of throwing.
        double positionRatio = ((double) startRow + endRow) / 2.0 / totalChapters; // 理论位置

        prompt.append("【动态调整指导：章节分配的黄金法则】\n");
        prompt.append("本批次包含 ").append(chapterCount).append(" 章，必须按以下原则差异化设计：\n\n");

        // 根据批次大小动态调整铺垫/过渡/高潮比例
        prompt.append("【强制性章节类型分配】\n");
        prompt.append("优秀的小说需要节奏起伏，不能全是高潮章节。按以下比例分配：\n\n");

        // Buckets are upper-inclusive: exactly 10 chapters uses the 6–10 text, and exactly 20 uses
        // the 11–20 text.
        if (chapterCount <= 5) {
            // 5章以内
            prompt.append("5章以内批次的章节分配：\n");
            prompt.append("• 铺垫章节：2章（约40%） - 世界观展开、配角深化、日常修炼、关系建立\n");
            prompt.append("• 过渡章节：2章（约40%） - 小冲突、智斗、探索、准备\n");
            prompt.append("• 高潮章节：1章（约20%） - 战斗、突破、重大事件\n");
        } else if (chapterCount <= 10) {
            // 6-10章
            prompt.append("6-10章批次的章节分配：\n");
            prompt.append("• 铺垫章节：3-4章（30-40%） - 世界观展开、配角深化、日常修炼、关系建立\n");
            prompt.append("• 过渡章节：3-4章（30-40%） - 小冲突、智斗、探索、准备\n");
            prompt.append("• 高潮章节：2-3章（20-30%） - 战斗、突破、重大事件\n");
            prompt.append("\n【警告】10章内不要超过3个高潮章节，否则读者会疲劳！\n");
        } else if (chapterCount <= 20) {
            // 11-20章
            prompt.append("11-20章批次的章节分配：\n");
            prompt.append("• 铺垫章节：6-8章（30-40%） - 必须有足够的铺垫和呼吸空间\n");
            prompt.append("• 过渡章节：6-8章（30-40%） - 小冲突和情节推进\n");
            prompt.append("• 高潮章节：4-6章（20-30%） - 分散分布，不要集中\n");
            prompt.append("\n【警告】高潮章节要分散，建议每3-5章安排1个高潮章节！\n");
        } else {
            // 20章以上
            prompt.append("20章以上批次的章节分配：\n");
            prompt.append("• 铺垫章节：30-40%\n");
            prompt.append("• 过渡章节：30-40%\n");
            prompt.append("• 高潮章节：20-30%\n");
            prompt.append("\n采用'波浪式'节奏：铺垫→过渡→小高潮→铺垫→过渡→中高潮→铺垫→过渡→大高潮\n");
        }

        prompt.append("\n【什么是铺垫章节】\n");
        prompt.append("铺垫章节不是'无聊'章节，而是必要的节奏调整和深度建设：\n");
        prompt.append("• 世界观展开：宗门规则、修炼体系、势力格局、历史背景\n");
        prompt.append("• 配角深化：配角的独立剧情线、与主角的关系发展、配角间的互动\n");
        prompt.append("• 日常修炼：展现修炼过程、感悟、困难、小进步（不是境界突破）\n");
        prompt.append("• 关系建立：师徒情、兄弟情、爱情萌芽、友情深化、矛盾产生\n");
        prompt.append("• 资源准备：收集信息、获取材料、制定计划、布置陷阱\n");
        prompt.append("• 情感沉淀：内心独白、回忆往事、思考选择、价值观碰撞\n\n");

        prompt.append("【节奏变化的具体要求】\n");
        // This threshold differs from the allocation buckets, so a 5-chapter batch gets the small
        // allocation but the full rhythm rules.
        if (chapterCount >= 5) {
            prompt.append("不要让每章都是相同的节奏和强度：\n");
            prompt.append("• 快节奏章节（1-2章）：快速推进主要事件，信息密度高\n");
            prompt.append("• 慢节奏章节（2-3章）：深化角色关系、世界观、铺垫伏笔\n");
            prompt.append("• 交替模式：快→慢→快 或 慢→慢→快→慢\n");
            prompt.append("• 【禁止】连续5章都是快节奏或都是慢节奏\n\n");
        } else {
            prompt.append("章节较少，保持整体节奏一致但每章侧重点不同\n\n");
        }

        prompt.append("【冲突类型变化】\n");
        prompt.append("避免连续多章使用同类冲突：\n");
        prompt.append("• 交替使用：战斗冲突 ↔ 智力博弈 ↔ 情感冲突 ↔ 道德抉择\n");
        prompt.append("• 冲突规模：个人小冲突 → 团队中冲突 → 势力大冲突，交替出现\n");
        prompt.append("• 【禁止】连续4章都是战斗冲突\n");
        prompt.append("• 【禁止】连续3章都是同一个对手的冲突\n\n");

        prompt.append("【场景多样性】\n");
        prompt.append("避免场景重复和单调：\n");
        prompt.append("• 尽量让场景在不同地点切换（宗门→野外→密室→拍卖会→秘境）\n");
        prompt.append("• 环境多样化：室内/户外、白天/黑夜、平和/危险\n");
        prompt.append("• 场景功能：战斗场景/对话场景/修炼场景/探索场景/日常场景\n");
        prompt.append("• 【禁止】连续5章都在同一个地点（如都在宗门广场）\n\n");

        prompt.append("【角色配置变化】\n");
        prompt.append("避免每章都是相同角色组合：\n");
        prompt.append("• 有的章节：主角单独行动（展现独立性）\n");
        prompt.append("• 有的章节：主角+1个配角（深化双人关系）\n");
        prompt.append("• 有的章节：主角+团队（展现团队配合）\n");
        prompt.append("• 有的章节：配角视角（让配角有独立的故事线）\n");
        prompt.append("• 【禁止】连续6章都是主角+苏璃的固定CP组合\n");
        prompt.append("• 【禁止】某些配角连续10章不出现\n\n");

        prompt.append("【爽点分布与强度控制】\n");
        prompt.append("爽点密度控制是网文成功的关键，过密会导致读者疲劳：\n");
        // A batch of exactly 10 gets the 6–10 allocation but the full density tiers.
        if (chapterCount >= 10) {
            prompt.append("• 强爽点（打脸/逆袭/大突破）：每4-6章最多1个\n");
            prompt.append("• 中爽点（小胜利/获得宝物）：每2-3章最多1个\n");
            prompt.append("• 小爽点（机智应对/小进步）：可以每章都有\n");
            prompt.append("• 建议模式：小爽→铺垫→小爽→铺垫→中爽→铺垫→铺垫→强爽\n");
        } else if (chapterCount >= 5) {
            prompt.append("• 本批次建议：1-2个中等爽点，其他章节侧重铺垫\n");
            prompt.append("• 不要在前3章就安排强爽点\n");
        } else {
            prompt.append("• 本批次建议：最多1个爽点，不要开局就爽\n");
        }
        // These two bans are appended for every batch size, after whichever density branch ran.
        prompt.append("• 【禁止】连续3章都安排强爽点（如第6章打脸、第7章突破、第8章获宝）\n");
        prompt.append("• 【禁止】10章内安排5个以上的强爽点\n\n");

        // 按批次在全书中的位置追加阶段性要求
        if (positionRatio < 0.1) {
            prompt.append("【开篇期（前10%）特别要求】\n");
            prompt.append("⚠️ 这是建立读者代入感的关键期，不要急于求成：\n");
            prompt.append("• 前3章应该相对平缓，通过日常展现主角性格和世界观\n");
            prompt.append("• 避免第1章就大战斗或大机缘，太突兀\n");
            prompt.append("• 至少2-3章用于世界观建立和配角介绍\n");
            prompt.append("• 第一个爽点不要早于第4-5章\n");
            prompt.append("• 主角应该通过智慧而非境界取胜\n");
        } else if (positionRatio < 0.3) {
            prompt.append("【发展期（10-30%）特别要求】\n");
            prompt.append("• 开始可以有一些爽点，但不要过密\n");
            prompt.append("• 重点建立主角的朋友圈和敌人圈\n");
            prompt.append("• 至少30%的章节用于配角深化和关系建立\n");
            prompt.append("• 伏笔埋设多于回收\n");
        } else if (positionRatio > 0.7) {
            prompt.append("【后期（70%+）特别要求】\n");
            prompt.append("• 开始密集回收前期伏笔，不要留太多到最后\n");
            prompt.append("• 提升冲突强度和紧张感，但仍需要铺垫章节缓冲\n");
            prompt.append("• 减少新角色登场，聚焦已有角色的结局\n");
            prompt.append("• 情感线开始收束\n");
        }

        // 添加反面案例
        prompt.append("\n【反面案例：绝对不能这样分配】\n");
        prompt.append("❌ 错误示例1（全是高潮）：\n");
        prompt.append("第1章战斗→第2章突破→第3章战斗→第4章获宝→第5章战斗→第6章打脸\n");
        prompt.append("（连续6章都是高强度，读者会疲劳，且缺乏铺垫导致情节单薄）\n\n");

        prompt.append("❌ 错误示例2（节奏单一）：\n");
        prompt.append("每章都是：发现敌人→战斗→获胜→获得奖励的固定模式\n");
        prompt.append("（机械重复，缺乏变化和深度）\n\n");

        prompt.append("❌ 错误示例3（配角工具人）：\n");
        prompt.append("苏璃只在需要时出现，除了危机中被救没有自己的故事线\n");
        prompt.append("（配角缺乏深度和独立性）\n\n");

        prompt.append("✅ 正确示例：\n");
        prompt.append("第1章：宗门日常（铺垫）\n");
        prompt.append("第2章：配角关系建立（铺垫）\n");
        prompt.append("第3章：小型试炼（过渡）\n");
        prompt.append("第4章：智取宝物（小爽点）\n");
        prompt.append("第5章：修炼研究（铺垫）\n");
        prompt.append("第6章：势力冲突（过渡）\n");
        prompt.append("第7章：生死战斗（强爽点）\n");
        prompt.append("第8章：疗伤与反思（铺垫+情感）\n");
        prompt.append("第9章：计划复仇（过渡）\n");
        prompt.append("第10章：阶段性胜利（中爽点+新悬念）\n");
        prompt.append("（有节奏变化、有铺垫和高潮、有情感深度）\n\n");
    }

    /**
     * Appends the chapter-outline output rules and format instructions for the chapters
     * from {@code startChapter} to {@code endChapter} (inclusive) to the builder.
     */
    private static void appendOutlineOutputFormat(StringBuilder requirements, int startChapter, int endChapter) {
        // Inclusive count, so chapters 3 to 10 give 8. Nothing checks that endChapter is at least
        // startChapter; if it is lower, both loops append nothing and this count is zero or
        // negative.
        int totalChapters = endChapter - startChapter + 1;

        // The method only appends to the caller's builder and never clears it. The leading blank
        // lines keep this block apart from any text already in it.
        requirements.append("\n\n");
        requirements.append("═══════════════════════════════════════════════════════════════\n");
        requirements.append("🔴🔴🔴 【必须生成的章节清单 - 逐章核对】 🔴🔴🔴\n");
        requirements.append("═══════════════════════════════════════════════════════════════\n\n");
        requirements.append("【你必须为以下每一章生成完整大纲】\n");
        requirements.append("请逐章核对,确保每一章都有完整的13个要素:\n\n");
        // One checklist line per chapter, so the prompt grows with the range. An endChapter of
        // Integer.MAX_VALUE would make i overflow and never stop this loop.
        for (int i = startChapter; i <= endChapter; i++) {
            requirements.append("☐ 第").append(i).append("章: 《待定标题》 - 必须包含完整的13个要素\n");
        }

        requirements.append("\n【⚠️ 完整性要求】\n");
        requirements.append("• 上述").append(totalChapters).append("章,每一章都必须生成完整大纲\n");
        requirements.append("• 每章大纲必须包含所有13个要素,不得遗漏\n");
        requirements.append("• 每章大纲字数控制在300-600字\n");
        requirements.append("• 生成完成后,请逐章核对,确保没有遗漏\n\n");

        requirements.append("【🚫 严禁行为 - 零容忍】\n");
        requirements.append("❌ 严禁使用占位符: \"以下章节按相同格式继续生成\"\n");
        requirements.append("❌ 严禁省略章节: \"第3-10章略\"\n");
        requirements.append("❌ 严禁使用借口: \"由于篇幅限制\", \"此处省略\"\n");
        requirements.append("❌ 严禁合并章节: 必须逐章生成,不能合并\n");
        requirements.append("❌ 严禁跳过章节: 必须连续生成,不能跳过\n\n");
        requirements.append("═══════════════════════════════════════════════════════════════\n\n");

        // 最终输出指令
        requirements.append("=== 【🔴🔴🔴 最终输出指令 - 零容忍政策】 ===\n");
        requirements.append("⚠️ **以下要求必须100%遵守，否则视为输出完全失败**：\n\n");
        // The explicit first and last numbers are repeated here and in the output rules below, so
        // the requested range appears in several places.
        requirements.append("1. **章节数量完整性**：必须生成 **所有** 第 ").append(startChapter).append(" 章到第 ").append(endChapter).append(" 章的大纲，**一章都不能少**！\n");
        requirements.append("2. **严禁截断**：不得使用以下任何借口或占位符：\n");
        requirements.append("   ❌ \"此处省略\"、\"仅展示前几章\"、\"由于篇幅限制\"\n");
        requirements.append("   ❌ \"...（其他章节类似）\"、\"以下章节按相同格式继续生成\"\n");
        requirements.append("   ❌ \"第3-10章略\"、\"剩余章节省略\"、\"由于字数限制\"\n");
        requirements.append("3. **逐章生成**：必须为 **每一章** 单独生成完整大纲，不能合并或跳过任何章节\n");
        requirements.append("4. **字数要求**：每章大纲控制在300-600字，但 **宁可详细也不要简略**\n\n");

        // 完整性检查清单
        requirements.append("【🔴 完整性检查清单 - 生成完成后必须验证】\n");
        requirements.append("生成完成后，请 **逐章检查** 是否包含以下内容：\n");
        // A second per-chapter list over the same range, this time framed as a check to run after
        // generating.
        for (int i = startChapter; i <= endChapter; i++) {
            requirements.append("✅ 第").append(i).append("章：完整大纲（包含所有13+个要素）\n");
        }
        requirements.append("⚠️ 如果缺少 **任何一章**，必须 **重新生成完整批次**！\n\n");

        // 输出格式详细说明
        requirements.append("=== 输出格式要求 ===\n");
        requirements.append("请严格按照以下格式输出每章大纲：\n\n");

        requirements.append("---示例格式---\n");
        requirements.append("#### **第X章：《章节标题》**\n\n");
        requirements.append("【1. 章节定位】\n");
        requirements.append("（简述本章作用）\n\n");
        requirements.append("【2. 场景设置】\n");
        requirements.append("（场景描述）\n\n");
        requirements.append("...（其他10个要素）\n\n");
        requirements.append("---示例结束---\n\n");

        requirements.append("【输出规范】\n");
        requirements.append("• 必须为第").append(startChapter).append("章到第").append(endChapter).append("章分别生成大纲，一章都不能少\n");
        requirements.append("• 每章标题使用四级标题格式：#### **第X章：《标题》**\n");
        requirements.append("• 12个要素用【】标注，内容用自然段落描述\n");
        // The prefixes banned here are the same F-/M-/T- markers that the conversion examples
        // below rewrite as prose.
        requirements.append("• 严禁在大纲中直接出现F-001、M-002、T-003等内部编号\n");
        requirements.append("• 大纲应详细但不冗长，每章大纲控制在300-600字\n");
        requirements.append("• 使用专业、生动的语言，像真正的作家一样思考和表达\n\n");

        // 内部标记转化说明
        requirements.append("【内部标记转化说明】\n");
        requirements.append("如果基础设定中有编号标记（F-xxx/M-xxx/T-xxx），在大纲中应转化为自然描述：\n");
        requirements.append("• F-001（某个伏笔）→ 描述为\"主角在密室中发现奇异玉佩，隐约与梦中场景有关\"\n");
        requirements.append("• M-002（某段回忆）→ 描述为\"战斗中回忆起师父临终前的告诫\"\n");
        requirements.append("• T-003（某个任务）→ 描述为\"接受宗门试炼任务，需在三日内猎杀妖兽\"\n");
        requirements.append("• 总之：把技术性标记转化为故事性描述\n\n");

        // 章节状态信息要求
        requirements.append("【🔴🔴🔴 章节状态信息要求 - 融入每章大纲】\n");
        requirements.append("⚠️⚠️⚠️ 重要变更：不再在文件末尾附加独立的状态总结表！\n");
        requirements.append("⚠️⚠️⚠️ 改为在每章大纲的12要素中，详细说明人物状态、伏笔进展、修炼进度等信息！\n\n");

        requirements.append("【为什么要在每章中包含状态信息？】\n");
        requirements.append("• 每章的状态变化更加清晰明了\n");
        requirements.append("• 避免状态信息与章节内容脱节\n");
        requirements.append("• 便于后续章节生成时直接参考\n");
        requirements.append("• 提高大纲的可读性和实用性\n\n");

        requirements.append("【🔴 每章大纲必须包含的状态信息】\n");
        requirements.append("在每章大纲的12要素中，必须包含以下状态信息：\n\n");

        // Elements 13 to 15 continue the numbering of the base elements. The mandatory-rules list
        // at the end cites them by these exact numbers and titles, so renumbering one means
        // updating both places.
        requirements.append("【13. 本章人物状态】（新增要素）\n");
        requirements.append("详细说明本章结束时，主要人物的状态变化：\n");
        requirements.append("• 主角：当前境界、位置、关键道具、心境变化\n");
        requirements.append("  示例：林云（通玄境）位于青阳宗禁地，获得混沌铃，逆命值12点，决心寻找兄长下落\n");
        requirements.append("• 女主/配角：境界、位置、关系变化\n");
        requirements.append("  示例：乔雪儿（通玄境）与主角青梅竹马，暗中协助主角\n");
        requirements.append("• 反派：动向、阴谋进展\n");
        requirements.append("  示例：北冥风（通玄境）暗中监视主角，向九幽魔域汇报\n\n");

        requirements.append("【14. 本章伏笔进展】（新增要素）\n");
        requirements.append("说明本章埋设或推进的伏笔：\n");
        requirements.append("• 新埋设的伏笔：具体描述伏笔内容，预计回收章节\n");
        requirements.append("  示例：玉佩内侧刻着\"玄钧\"二字，与试炼时的金色符文呼应（预计第500章揭晓）\n");
        requirements.append("• 推进的伏笔：说明哪个伏笔有了新进展，揭示程度\n");
        requirements.append("  示例：混沌铃来历伏笔推进10%，暗示与上界有关\n");
        requirements.append("• 回收的伏笔：说明哪个伏笔在本章得到解答\n");
        requirements.append("  示例：第1章埋下的玉佩秘密在本章部分揭晓\n\n");

        // Unlike 13 and 14, this element is required only for cultivation novels. The final rules
        // state the same condition.
        requirements.append("【15. 本章修炼进度】（修炼类小说必须）\n");
        requirements.append("说明本章的修炼体系进度变化：\n");
        requirements.append("• 主角当前境界：具体境界名称\n");
        requirements.append("  示例：淬体五重（压制状态）\n");
        requirements.append("• 本章突破情况：是否突破，突破过程\n");
        requirements.append("  示例：本章突破淬体四重→淬体五重，承受天劫考验\n");
        requirements.append("• 下一次突破预计：预计在第几章突破\n");
        requirements.append("  示例：预计第25章突破淬体六重\n");
        requirements.append("• 突破所需条件：需要什么资源或契机\n");
        requirements.append("  示例：需要天星草+雷池淬体\n\n");

        requirements.append("⚠️ 【强制要求】：\n");
        requirements.append("1. 每章大纲必须包含【13. 本章人物状态】【14. 本章伏笔进展】两个要素\n");
        requirements.append("2. 修炼类小说必须包含【15. 本章修炼进度】要素\n");
        requirements.append("3. 所有角色名字必须100%与【小说基础设定】一致\n");
        requirements.append("4. 状态信息必须与本章大纲内容完全对应\n");
        requirements.append("5. 伏笔进展必须如实记录，不得遗漏\n");
        requirements.append("6. 修炼进度必须符合基础设定的等级节点\n\n");
    }

    /**
     * 根据章节进度动态添加不同阶段的元素重点
     */
    private static void appendDynamicOutlineElements(StringBuilder sb, int startChapter, 
                                                    int endChapter, int totalChapters) {
        // Stage comes from the start chapter alone, and each lower bound is inclusive: 15/100 =
        // 0.15 is the growth stage. With zero totalChapters the result is NaN or Infinity, which
        // lands in the final stage.
        double startProgress = (double) startChapter / totalChapters;
        
        if (startProgress < 0.15) {
            // 开篇引入期 (0-15%)
            sb.append("【当前阶段：开篇引入期】\n");
            sb.append("重点：世界观展开、人物登场、初期冲突设置、读者代入感建立\n\n");
        } else if (startProgress < 0.35) {
            // 能力提升期 (15-35%)
            sb.append("【当前阶段：能力提升期】\n");
            sb.append("重点：主角成长曲线、能力体系展开、配角关系深化、小高潮设计\n\n");
        } else if (startProgress < 0.55) {
            // 冲突升级期 (35-55%)
            sb.append("【当前阶段：冲突升级期】\n");
            sb.append("重点：主线矛盾激化、反派势力崛起、伏笔开始回收、中期高潮布局\n\n");
        } else if (startProgress < 0.75) {
            // 危机爆发期 (55-75%)
            sb.append("【当前阶段：危机爆发期】\n");
            sb.append("重点：重大危机降临、角色考验加深、关系转折点、悬念强化\n\n");
        } else if (startProgress < 0.9) {
            // 终局准备期 (75-90%)
            sb.append("【当前阶段：终局准备期】\n");
            sb.append("重点：最终战力提升、伏笔密集回收、终极对决铺垫、情感线收束\n\n");
        } else {
            // 高潮收尾期 (90-100%)
            sb.append("【当前阶段：高潮收尾期】\n");
            sb.append("重点：终极对决、所有线索收束、情感升华、结局设计\n\n");
        }
    }

    /**
     * 回忆场景设计指导
     * 在特定章节范围内建议插入回忆场景，增强情感深度和人物立体感
     */
    private static void appendMemorySceneGuidance(StringBuilder sb, int startChapter, 
                                                int endChapter, int totalChapters, 
                                                NovelGenre genre) {
        // 根据章节进度决定是否需要此指导
        boolean shouldInclude = shouldIncludeMemoryGuidance(startChapter, endChapter, totalChapters);
        
        if (shouldInclude) {
            sb.append("【回忆场景设计指导】（可选，适时插入）\n");
            sb.append("在本批次章节中，可考虑在1-2个合适的章节插入回忆场景，增强情感深度和人物立体感。\n\n");
            sb.append("回忆场景结构：\n");
            sb.append("• 触发契机：（当前剧情中什么事件/对话/场景触发了回忆）\n");
            sb.append("• 回忆内容：（3-5句精炼描述，包含：历经的艰苦/死亡边缘的经历/背叛事件/努力变强的付出/重要转折点）\n");
            sb.append("• 人物关系变化：（因何事件导致关系变化？是否涉及阴谋/谋害/利用/背叛等）\n");
            
            // 根据题材类型定制回忆内容重点
            switch (genre) {
                case XUANHUAN:
                case XIANXIA:
                    sb.append("• 高潮点/爽点：（主角看破阴谋/反杀逆袭/危机中获得机遇/重伤后遇奇遇/顿悟突破等）\n");
                    break;
                case DUSHI:
                    sb.append("• 高潮点/爽点：（商业报复成功/能力觉醒契机/社会地位逆转/揭露真相等）\n");
                    break;
                case KEHUAN:
                    sb.append("• 高潮点/爽点：（科技突破瞬间/星际危机化解/机甲觉醒/文明对抗关键时刻等）\n");
                    break;
                case YOUXI:
                    sb.append("• 高潮点/爽点：（游戏中的死亡经历/公会背叛/Boss首杀/隐藏任务触发等）\n");
                    break;
                case LISHI:
                case JUNSHI:
                    sb.append("• 高潮点/爽点：（战场绝地反击/权谋布局成功/兄弟背叛与复仇/关键战役转折等）\n");
                    break;
                case LINGYI:
                    sb.append("• 高潮点/爽点：（真相揭露瞬间/灵异事件根源/生死逃脱/诅咒破解等）\n");
                    break;
                default:
                    break;
            }
            
            sb.append("• 影响分析：（对当前剧情的直接影响/对主角心理状态的影响/对能力或决策的影响）\n\n");
            
            sb.append("【回忆插入原则】\n");
            sb.append("• 不强制每章都有，仅在剧情需要、情感铺垫、角色深化时使用\n");
            sb.append("• 回忆必须与当前剧情有强关联，不能突兀插入\n");
            sb.append("• 回忆长度控制在200-400字，不可喧宾夺主\n");
            sb.append("• 回忆内容必须为前文未详述的新信息，避免重复\n");
            sb.append("• 回忆的触发和结束要自然流畅\n\n");
        }
    }
    
    /**
     * 判断是否应该包含回忆场景设计指导
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     * @param totalChapters 总章节数
     * @return 是否应该包含
     */
    private static boolean shouldIncludeMemoryGuidance(int startChapter, int endChapter, 
                                                     int totalChapters) {
        // Progress exactly 0.9 falls through to sampling, not the late-stage rule. With zero
        // totalChapters, 0/0 is NaN, which fails both checks and goes to sampling.
        double startProgress = (double) startChapter / totalChapters;
        
        // 前10%不使用，让开篇更聚焦
        if (startProgress < 0.1) {
            return false;
        }
        
        // 90%之后仅长批次添加
        if (startProgress > 0.9) {
            // Batch size counts both ends, so 91–105 is 15 chapters and is skipped; at least 16
            // are needed.
            return endChapter - startChapter + 1 > 15; // 长批次才加
        }
        
        // 中间阶段按章节范围取样添加
        // 使用章节范围作为种子，确保同一范围每次结果一致但不同范围有变化
        int seed = startChapter * 31 + endChapter * 17; // 简单哈希
        // Same chapter range always gives the same answer. Example: 20–29 gives 20*31 + 29*17 =
        // 1113, and 1113 % 10 = 3, so it is included. A negative seed gives a remainder of 0 or
        // below, which always passes.
        return seed % 10 < 6; // 约60%的概率
    }

    /**
     * 添加分类型的创作要求（供章节内容创建使用）
     */
    private static void appendGenreSpecificContentRequirements(StringBuilder prompt, NovelGenre genre,
                                                                int currentChapter, int totalChapters) {
        prompt.append("=== 创作严格要求 ===\n");

        // 基础要求
        prompt.append("【要求】\n");
        prompt.append("1. 章节长度：每章必须不少于1200字，建议2000-4000字\n");
        prompt.append("2. 剧情连贯：必须从前章自然过渡，不得跳跃或断裂\n");
        prompt.append("3. 大纲执行：严格按照【本章大纲指导】的每个要点展开，不得遗漏\n");
        prompt.append("4. 内容原创：严禁重复前文已写过的场景、对话或事件\n");
        prompt.append("5. 状态一致：角色位置、情绪、等级、装备等必须与前章衔接\n");
        prompt.append("6. 对话自然：人物对话要符合性格，避免生硬说教\n");
        prompt.append("7. 细节描写：注重环境、人物外貌、动作、心理的细腻刻画\n");
        prompt.append("8. 节奏把控：情节要有起伏，张弛有度，避免平铺直叙\n");
        prompt.append("9. 结尾设计：章节结尾要有悬念或钩子，吸引读者继续阅读\n");
        prompt.append("10. 语言规范：使用中文创作，文笔流畅优美\n\n");

        // 回忆场景创作指导（如果需要）
        appendMemorySceneContentGuidance(prompt, currentChapter, totalChapters, genre);

        // 分类型特定要求
        prompt.append("【类型特定要求】\n");
        // A null genre throws here, or earlier inside the memory guidance switch if that section
        // is included.
        switch (genre) {
            case XUANHUAN:
            case XIANXIA:
                prompt.append("• 战斗场面描写要精彩，力量层次要清晰\n");
                prompt.append("• 修炼过程要合理，境界突破要有铺垫\n");
                prompt.append("• 功法、神器等设定要解释清楚\n");
                prompt.append("• 体现爽文节奏：打脸/逆袭/机缘要自然\n");
                prompt.append("• 反派/配角要有深度，避免脸谱化\n");
                prompt.append("• 修炼等级变化要符合设定的力量体系\n");
                break;

            case YOUXI:
                prompt.append("• 游戏系统要完整，规则要清晰\n");
                prompt.append("• 技能/装备描写要详细\n");
                prompt.append("• 升级打怪要有节奏感\n");
                prompt.append("• 游戏与现实的平衡要把握\n");
                prompt.append("• 副本攻略要精彩\n");
                break;

            case DUSHI:
                prompt.append("• 都市场景要写实，符合现代社会规则\n");
                prompt.append("• 商战描写要专业，逻辑要严密\n");
                prompt.append("• 人物性格要立体，情感描写要细腻\n");
                prompt.append("• 特殊能力（如有）要低调合理\n");
                prompt.append("• 社交互动要真实，人际关系要复杂\n");
                break;

            case KEHUAN:
                prompt.append("• 科技描写要有想象力但要自洽\n");
                prompt.append("• 星际/机甲场面要宏大震撼\n");
                prompt.append("• 科学逻辑要基本合理\n");
                prompt.append("• 未来世界观要细致描绘\n");
                prompt.append("• 科技与人性的冲突要有深度\n");
                break;

            case LISHI:
                prompt.append("• 历史背景要考证，细节要真实\n");
                prompt.append("• 权谋描写要深入，政治博弈要精彩\n");
                prompt.append("• 人物要符合时代特征\n");
                prompt.append("• 架空改变要合理有据\n");
                prompt.append("• 历史氛围要浓厚\n");
                break;

            case JUNSHI:
                prompt.append("• 战术描写要专业，战争场面要震撼\n");
                prompt.append("• 军事术语要准确\n");
                prompt.append("• 兄弟情谊要真挚感人\n");
                prompt.append("• 热血阳刚的氛围要到位\n");
                prompt.append("• 作战过程要紧张刺激\n");
                break;

            case LINGYI:
                prompt.append("• 恐怖氛围要到位，但不过分血腥\n");
                prompt.append("• 注重心理恐怖，细思极恐\n");
                prompt.append("• 悬疑要合理，线索要巧妙\n");
                prompt.append("• 真相揭露要震撼\n");
                prompt.append("• 灵异元素要有独特创意\n");
                break;

            // Other genres still get the heading above but no items under it.
            default:
                break;
        }

        // 进度控制
        double progress = (double) currentChapter / totalChapters * 100;
        prompt.append("\n【进度控制】\n");
        if (totalChapters > 0) prompt.append("当前是第 ").append(currentChapter).append(" 章，占总进度的 ")
              .append(String.format("%.1f%%", progress)).append("，请合理控制剧情推进速度、角色成长节奏。\n\n");

        // 禁止事项
        prompt.append("【优化如下】\n");
        prompt.append("• 禁止跳过大纲中的任何要点\n");
        prompt.append("• 禁止编造大纲之外的重大剧情转折\n");
        prompt.append("• 禁止角色行为与性格设定不符\n");
        prompt.append("• 禁止出现与前文矛盾的设定或情节\n");
        prompt.append("• 禁止使用含糊不清的表述，必须具体生动\n");
        prompt.append("• 禁止每10章使用相同的剧情模板和节奏套路\n");
        prompt.append("• 禁止回忆场景过长或与当前剧情无关联\n\n");
    }

    /**
     * 添加回忆场景创作指导（用于内容创作）
     */
    private static void appendMemorySceneContentGuidance(StringBuilder prompt, int currentChapter, 
                                                          int totalChapters, NovelGenre genre) {
        // When skipped, nothing is appended, not even the heading, so the text goes straight on to
        // the genre section.
        if (!shouldIncludeMemoryGuidanceForContent(currentChapter, totalChapters)) {
            return;
        }
        
        prompt.append("【回忆场景创作指导】（如大纲要求）\n");
        prompt.append("如果本章大纲包含回忆场景，请按以下方式创作：\n\n");
        
        prompt.append("1. 触发方式示例：\n");
        prompt.append("   - 看到某个熟悉的场景/物品触发往事\n");
        prompt.append("   - 听到某句话/某个名字引发回忆\n");
        prompt.append("   - 遭遇危机时想起过去类似的经历\n");
        prompt.append("   - 独处沉思时自然浮现往事\n");
        prompt.append("   - 梦境或幻境中重现记忆\n\n");
        
        prompt.append("2. 回忆内容创作要点：\n");
        prompt.append("   - 控制在200-400字，精炼聚焦\n");
        prompt.append("   - 包含具体的场景、对话、动作描写\n");
        prompt.append("   - 体现情感冲击：痛苦/愤怒/悔恨/感动等\n");
        
        // 根据题材添加具体指导
        switch (genre) {
            case XUANHUAN:
            case XIANXIA:
                prompt.append("   - 可包含：生死历练/师门背叛/亲人离世/修炼顿悟/屈辱经历等\n");
                break;
            case YOUXI:
                prompt.append("   - 可包含：游戏中的重大失败/公会解散/队友背叛/现实与游戏的冲突等\n");
                break;
            case DUSHI:
                prompt.append("   - 可包含：商业失败/情感背叛/家族变故/觉醒前的普通生活等\n");
                break;
            case KEHUAN:
                prompt.append("   - 可包含：星际灾难/亲人在实验中牺牲/文明毁灭见证/首次太空经历等\n");
                break;
            // Unlike the main list, history and military share one set of memory examples.
            case LISHI:
            case JUNSHI:
                prompt.append("   - 可包含：战友牺牲/战败耻辱/家国沦陷/兄弟反目/初次杀敌等\n");
                break;
            case LINGYI:
                prompt.append("   - 可包含：初次灵异经历/亲人被诅咒/真相发现瞬间/恐怖事件根源等\n");
                break;
            default:
                break;
        }
        
        prompt.append("\n3. 人物关系变化展现：\n");
        prompt.append("   - 明确说明关系变化的原因事件\n");
        prompt.append("   - 展现当时的情感冲突和心理变化\n");
        prompt.append("   - 如涉及阴谋/背叛，要有具体情节支撑\n\n");
        
        prompt.append("4. 高潮点设计：\n");
        prompt.append("   - 回忆中必须有一个情感或剧情高潮\n");
        prompt.append("   - 可以是：顿悟时刻/反杀逆转/绝望边缘的机遇/真相揭露等\n");
        prompt.append("   - 高潮要与当前剧情形成呼应或对比\n\n");
        
        prompt.append("5. 对当前剧情的影响：\n");
        prompt.append("   - 回忆结束后，主角心态/决策/行为应有变化\n");
        prompt.append("   - 可以是：坚定信念/改变策略/获得灵感/情感升华等\n");
        prompt.append("   - 必须通过后续情节体现回忆的作用，不能只是单纯插叙\n\n");
        
        prompt.append("6. 过渡技巧：\n");
        prompt.append("   - 进入回忆：用环境/感官变化标识（如\"眼前的场景渐渐模糊，往事涌上心头...\"）\n");
        prompt.append("   - 回忆时态：可用过去时或现在时重现，保持时态一致\n");
        prompt.append("   - 退出回忆：用外界刺激打断或自然结束（如\"一声轻响将他拉回现实...\"）\n\n");
        
        prompt.append("【重要提醒】\n");
        prompt.append("• 回忆不是凑字数工具，必须服务于人物塑造和剧情推进\n");
        prompt.append("• 同一批次章节中，回忆场景不超过2个\n");
        prompt.append("• 每个回忆场景必须内容不同、触发方式不同、情感基调不同\n\n");
    }

    /**
     * 判断是否需要包含回忆场景创作指导（用于内容创作）
     */
    private static boolean shouldIncludeMemoryGuidanceForContent(int currentChapter, int totalChapters) {
        // When totalChapters is zero this is Infinity, which the check below rejects, or NaN for
        // chapter 0. NaN fails both comparisons, so chapter 0 of 0 falls through to the digit test
        // and gets guidance.
        double progress = (double) currentChapter / totalChapters;
        
        // 前8%和最后5%不需要回忆
        if (progress < 0.08 || progress > 0.95) {
            return false;
        }
        // The same chapter and total always give the same answer, so regenerating a chapter keeps
        // its choice, and about four of the ten last digits pass. Example: chapter 10 of 100 gives
        // 370 + 1300 = 1670, last digit 0, so guidance is included. A negative or overflowed sum
        // leaves a negative remainder, which also passes.
        return (currentChapter * 37 + totalChapters * 13) % 10 < 4;
    }

    /**
     * 添加通用时间线规则（类型适配 - 所有类型通用）
     */
    private static void appendUniversalTimelineRules(StringBuilder builder, NovelGenre genre, int estimatedChapters) {
        builder.append("=== 时间线管理体系（所有类型必须） ===\n");
        builder.append("【时间跨度规划】\n");
        builder.append("• 全书时间跨度：根据类型设定合理跨度\n");
        
        // 根据类型添加时间跨度（保持简洁）
        switch (genre) {
            case XIANXIA:
            case XUANHUAN:
                builder.append("  - 修炼类小说：100-1000年（主角从少年到强者的漫长修炼）\n");
                break;
            case KEHUAN:
                builder.append("  - 科幻小说：10-100年（星际探索需要较长时间）\n");
                break;
            case DUSHI:
                builder.append("  - 都市小说：1-10年（现实时间跨度，符合现代生活节奏）\n");
                break;
            case LISHI:
                builder.append("  - 历史小说：10-50年（朝代更迭、权谋斗争）\n");
                break;
            case YOUXI:
                builder.append("  - 游戏小说：1-5年现实时间（游戏内时间可更长，注意时间流速比）\n");
                break;
            case LINGYI:
                builder.append("  - 灵异小说：1-10年（灵异事件调查与成长）\n");
                break;
            case JUNSHI:
                builder.append("  - 军事小说：1-20年（从新兵到将军的成长）\n");
                break;
        }
        
        // The leading newline ends the block with a blank line, whether or not a genre line was
        // added.
        builder.append("\n【时间节点】\n");
        builder.append("• 必须标注重大事件的具体时间点\n");
        // X and Y are literal text for the model to fill in; nothing here formats them.
        builder.append("• 格式：第X章（故事开始后第Y年/月/天）\n");
        builder.append("• 确保时间线前后一致，不出现时间矛盾\n\n");
        
        builder.append("【年龄变化】\n");
        builder.append("• 主角起始年龄：X岁（根据类型合理设定）\n");
        builder.append("• 主角结局年龄：Y岁\n");
        builder.append("• 重要角色年龄轨迹：标注关键时间点的年龄\n");
        builder.append("• ⚠️ 注意：角色年龄必须与时间跨度匹配！\n\n");
    }
    
    /**
     * 添加通用地图规则（所有类型通用）
     */
    private static void appendUniversalMapRules(StringBuilder builder, NovelGenre genre) {
        // Each block ends with a blank line, so the appenders can be called back to back and
        // sections stay separated.
        builder.append("=== 地图/地理体系（所有类型必须） ===\n");
        builder.append("【地图层级】\n");
        builder.append("• 世界地图：整体世界观（如：修真界/现代中国/银河系）\n");
        builder.append("• 区域地图：主要活动区域（如：东域/江海市/太阳系）\n");
        builder.append("• 城市地图：重点城市/场景（如：青阳宗/公司总部/母星）\n");
        builder.append("• 关键场景：具体地点描述（如：雷池/董事会议室/星际战舰）\n\n");
        
        builder.append("【距离设定】\n");
        builder.append("• 各地点之间的距离（用该类型合适的单位）\n");
        builder.append("• 旅行时间/交通方式\n");
        builder.append("• 交通成本（如有货币体系）\n\n");
        
        builder.append("【地理特征】\n");
        builder.append("• 气候/地形/资源分布\n");
        builder.append("• 危险区域/安全区域\n");
        builder.append("• 特殊地点：秘境/禁地/资源点等\n\n");
    }
    
    /**
     * 添加通用节奏控制规则（所有类型通用）
     */
    private static void appendUniversalPacingRules(StringBuilder builder, int estimatedChapters) {
        builder.append("=== 节奏控制体系（AI写作护栏） ===\n");
        builder.append("【爽点密度】\n");
        // For example, 100 chapters at one small highlight per 3-5 chapters works out to about
        // 20-33 of them.
        builder.append("• 小爽点：每3-5章一个（打脸/获得宝物/能力提升/小胜利）\n");
        builder.append("• 大爽点：每10-15章一个（击败强敌/重大突破/反转/重要奖励）\n");
        builder.append("• ⚠️ AI在生成章节大纲时，必须确保爽点密度！\n\n");
        
        builder.append("【冲突密度】\n");
        builder.append("• 小冲突：每2-3章一个（小摩擦/小危机/小挑战）\n");
        builder.append("• 大冲突：每8-12章一个（生死危机/重大抉择/强敌出现）\n");
        builder.append("• ⚠️ 没有冲突就没有故事，必须保持冲突密度！\n\n");
        
        builder.append("【高潮节奏】\n");
        // For example, in a 50-chapter volume the climax falls around chapters 40-45.
        builder.append("• 每卷高潮位置：通常在该卷的80-90%处\n");
        // For example, in a 200-chapter book this is the last 20-30 chapters.
        builder.append("• 全书高潮：最后10-15%章节\n");
        builder.append("• 高潮特征：最强敌人/最大危机/最重要决战\n\n");
        
        builder.append("【缓冲章节】\n");
        builder.append("• 高潮后必须有1-2章缓冲，不能一直高强度\n");
        builder.append("• 缓冲内容：日常/感情/整理收获/铺垫下一阶段\n");
        builder.append("• ⚠️ 缓冲不是拖沓，要为下一阶段做铺垫！\n\n");
    }
    
    /**
     * 添加通用读者预期规则（所有类型通用）
     */
    private static void appendUniversalReaderExpectationRules(StringBuilder builder, NovelGenre genre) {
        builder.append("=== 读者预期管理（AI写作指导） ===\n");
        builder.append("【预期设定】\n");
        
        // 根据类型设定读者期待（保持简洁）
        switch (genre) {
            case XIANXIA:
            case XUANHUAN:
                builder.append("• 读者期待：爽文节奏、打脸剧情、修炼升级、机缘不断、美女相伴\n");
                builder.append("• 核心爽点：废材逆袭、越级战斗、获得宝物、境界突破、打脸装逼\n");
                break;
            case DUSHI:
                builder.append("• 读者期待：商战智斗、都市装逼、美女环绕、财富增长、社会地位提升\n");
                builder.append("• 核心爽点：商业成功、打脸富二代、征服美女、能力展现、逆袭成功\n");
                break;
            case KEHUAN:
                builder.append("• 读者期待：星际冒险、科技碾压、文明冲突、宏大场面、智慧对决\n");
                builder.append("• 核心爽点：科技突破、星际战争胜利、文明升级、探索未知、拯救人类\n");
                break;
            case LISHI:
                builder.append("• 读者期待：权谋斗争、改写历史、建功立业、美人相伴、王朝兴衰\n");
                builder.append("• 核心爽点：权谋胜利、战场建功、升官发财、改变历史、成就霸业\n");
                break;
            case YOUXI:
                builder.append("• 读者期待：游戏冒险、装备获取、等级提升、PK胜利、公会争霸\n");
                builder.append("• 核心爽点：获得神装、等级领先、PK碾压、副本首杀、游戏现实化\n");
                break;
            case LINGYI:
                builder.append("• 读者期待：恐怖氛围、悬疑解谜、灵异事件、真相揭露、降妖除魔\n");
                builder.append("• 核心爽点：破解谜团、降服鬼怪、真相反转、能力提升、拯救他人\n");
                break;
            case JUNSHI:
                builder.append("• 读者期待：铁血豪情、战场杀敌、兄弟情义、军功晋升、保家卫国\n");
                builder.append("• 核心爽点：战斗胜利、立功受奖、晋升军衔、兄弟情深、英雄壮举\n");
                break;
        }
        
        // The prohibition list is appended for every genre, after whatever the switch added.
        builder.append("\n【禁忌设定】\n");
        builder.append("❌ 严禁NTR剧情（女主/女配被其他男性占有）\n");
        builder.append("❌ 严禁主角无故死亡或永久失败\n");
        builder.append("❌ 严禁BE结局（悲剧结局），必须是HE或开放式结局\n");
        builder.append("❌ 严禁主角长期被压制而无反击\n");
        builder.append("❌ 严禁过度虐主（适度挫折可以，但必须有爽快反击）\n\n");
        
        builder.append("【风格设定】\n");
        builder.append("• 文风：轻松幽默 or 严肃热血 or 黑暗压抑（根据用户需求）\n");
        builder.append("• 节奏：快节奏爽文 or 慢热剧情流（根据用户需求）\n");
        builder.append("• 重点：战斗 or 感情 or 权谋 or 探险（根据类型和用户需求）\n\n");
    }

    /**
     * 添加资源体系设定（修炼类小说必须）
     */
    private static void appendResourceSystemRules(StringBuilder prompt, NovelGenre genre) {
        // Each section ends with "\n\n", so the next heading starts after a blank line. Dropping
        // it runs two sections together.
        prompt.append("=== 资源体系设定（修炼类小说必须） ===\n\n");

        prompt.append("【1. 货币体系】\n");
        prompt.append("必须设定完整的灵石分级：\n");
        prompt.append("• 下品灵石：基础货币，普通修士日常使用\n");
        prompt.append("• 中品灵石：1中品 = 100下品\n");
        // Rates compound by 100 per tier: 100 中品 × 100 下品 = 10,000 下品, and one more tier gives 100
        // × 10,000 = 1,000,000 下品.
        prompt.append("• 上品灵石：1上品 = 100中品 = 10,000下品\n");
        prompt.append("• 极品灵石：1极品 = 100上品 = 1,000,000下品\n");
        prompt.append("• 属性灵石：火属性/水属性/雷属性等，价值为同级普通灵石的5-10倍\n\n");

        prompt.append("【2. 材料体系】\n");
        prompt.append("• 炼器材料：玄铁、星辰石、龙鳞、凤羽等（按品级分1-9阶）\n");
        prompt.append("• 布阵材料：阵旗、阵盘、灵晶、阵眼核心等\n");
        prompt.append("• 炼丹药材：灵草、妖兽内丹、天材地宝等（按年份分：百年/千年/万年）\n");
        prompt.append("• ⚠️ 必须给出3-5种具体材料示例，不要只写类别！\n\n");

        prompt.append("【3. 法宝分级】\n");
        prompt.append("• 法器（对应筑基-金丹境界）\n");
        prompt.append("• 灵器（对应元婴-化神境界）\n");
        prompt.append("• 仙器（对应渡劫-大乘境界）\n");
        prompt.append("• 神器（对应混沌及以上境界）\n");
        prompt.append("• 每个等级分：下品/中品/上品/极品\n");
        prompt.append("• ⚠️ 必须说明主角在不同阶段能使用的法宝等级！\n\n");

        prompt.append("【4. 丹药体系】\n");
        prompt.append("• 突破丹：筑基丹、金丹、元婴丹等（对应境界突破）\n");
        prompt.append("• 疗伤丹：回春丹、生骨丹、续命丹等（按效果分级）\n");
        prompt.append("• 雷劫丹：抗雷丹、化劫丹等（渡劫专用）\n");
        prompt.append("• 属性丹：增强火属性、水属性等\n");
        prompt.append("• ⚠️ 每种丹药必须说明效果和价格（用灵石计价）！\n\n");

        prompt.append("【5. 阵法体系】\n");
        prompt.append("• 防御阵：护山大阵、防御结界等（1-9阶）\n");
        prompt.append("• 攻击阵：诛仙阵、灭魔阵等\n");
        prompt.append("• 困阵：困龙阵、锁空阵等\n");
        prompt.append("• 幻阵：迷幻阵、心魔阵等\n");
        prompt.append("• 复合阵：攻防一体、困杀合一等\n\n");

        prompt.append("【输出要求】\n");
        prompt.append("• 必须给出完整的兑换比例表格\n");
        prompt.append("• 必须列出每个体系的3-5个具体示例\n");
        prompt.append("• 必须说明主角在不同阶段能接触到的资源等级\n");
        prompt.append("• 必须给出物价体系（如：筑基丹1000上品灵石）\n\n");

        prompt.append("【🔴 购买力锁点表（必须输出）】\n");
        prompt.append("为防止AI随意定价，必须建立明确的购买力参照！\n\n");

        prompt.append("【基础生活成本锁点】\n");
        // A pipe table needs both the header row and the dashed separator row, and every row must
        // keep the same three columns.
        prompt.append("| 项目 | 价格 | 说明 |\n");
        prompt.append("|------|------|------|\n");
        prompt.append("| 外门弟子月俸 | 10上品灵石 | 基础收入参照 |\n");
        prompt.append("| 内门弟子月俸 | 100上品灵石 | 10倍外门 |\n");
        prompt.append("| 普通饭菜一顿 | 1下品灵石 | 日常消费 |\n");
        prompt.append("| 普通客栈一晚 | 10下品灵石 | 住宿参照 |\n");
        prompt.append("| 普通长剑 | 50下品灵石 | 凡兵价格 |\n\n");

        prompt.append("【修炼资源价格锁点】\n");
        prompt.append("| 资源类型 | 价格范围 | 具体示例 |\n");
        prompt.append("|---------|---------|---------|\n");
        prompt.append("| 筑基丹 | 500-2000上品灵石 | 下品500/中品1000/上品2000 |\n");
        prompt.append("| 金丹 | 5000-20000上品灵石 | 筑基丹10倍 |\n");
        prompt.append("| 百年灵草 | 100上品灵石 | 基础药材 |\n");
        prompt.append("| 千年灵草 | 10000上品灵石 | 100倍百年 |\n");
        prompt.append("| 下品法器 | 1000-5000上品灵石 | 筑基境使用 |\n");
        prompt.append("| 中品法器 | 10000-50000上品灵石 | 金丹境使用 |\n\n");

        prompt.append("【稀有资源价格锁点】\n");
        prompt.append("| 资源类型 | 价格范围 | 说明 |\n");
        prompt.append("|---------|---------|------|\n");
        prompt.append("| 天材地宝 | 10万-100万上品灵石 | 极稀有 |\n");
        prompt.append("| 神兵碎片 | 50万-500万上品灵石 | 可遇不可求 |\n");
        prompt.append("| 上古功法 | 100万-1000万上品灵石 | 顶级传承 |\n\n");

        prompt.append("【价格设定原则】\n");
        prompt.append("✓ 同级别资源价格浮动不超过50%\n");
        prompt.append("✓ 高一境界资源价格是低一境界的10-100倍\n");
        prompt.append("✓ 稀有度决定价格：普通<稀有<极稀<传说\n");
        // The outer-disciple stipend of 10 上品 is the anchor. The inner stipend of 100 上品 is the
        // stated 10× multiple of it.
        prompt.append("✓ 外门弟子月俸是基础参照，所有价格以此为锁点\n");
        prompt.append("❌ 禁止：随意定价，导致经济体系崩溃\n");
        prompt.append("❌ 禁止：同级别物品价格相差1000倍以上\n\n");
    }

    /**
     * 添加世界观和写作约束
     */
    private static void appendWorldRulesAndConstraints(StringBuilder prompt, NovelGenre genre) {
        prompt.append("=== 规则层设定（AI写作护栏） ===\n\n");

        prompt.append("【战力护栏】\n");
        prompt.append("必须量化跨境战力上限，防止战力崩坏：\n");
        prompt.append("• 筑基巅峰最多战金丹初期（跨1大境）\n");
        prompt.append("• 金丹巅峰最多战元婴初期（跨1大境）\n");
        prompt.append("• 元婴巅峰最多战化神初期（跨1大境）\n");
        prompt.append("• 主角特殊情况可+1小境，但绝不能跨2大境！\n");
        prompt.append("• ⚠️ AI在写战斗场景时，必须严格遵守此表，否则战力崩坏！\n\n");

        prompt.append("【时间线护栏】\n");
        prompt.append("必须设定时间流速比例：\n");
        prompt.append("• 修炼密室：1天=外界7天（时间加速7倍）\n");
        // The acceleration factor is inner time over outer time: one year against one month gives
        // 12, and one year against one day gives 365.
        prompt.append("• 秘境空间：1年=外界1个月（时间加速12倍）\n");
        prompt.append("• 小世界：1年=外界1天（时间加速365倍）\n");
        prompt.append("• 主角闭关：每次闭关时长不超过X年（防止时间跨度过大）\n");
        prompt.append("• ⚠️ AI在写闭关/修炼场景时，必须计算外界时间流逝！\n\n");

        prompt.append("【地理护栏】\n");
        prompt.append("必须设定地图距离和传送成本：\n");
        prompt.append("• 宗门到雷池：10万里（飞行需10天）\n");
        prompt.append("• 东域到中域：100万里（飞行需3个月）\n");
        prompt.append("• 传送阵费用：\n");
        prompt.append("  - 短距离（1万里内）：100上品灵石\n");
        prompt.append("  - 中距离（10万里内）：1000上品灵石\n");
        prompt.append("  - 长距离（100万里内）：1极品灵石\n");
        prompt.append("• 飞行速度：\n");
        prompt.append("  - 筑基：1000里/天\n");
        prompt.append("  - 金丹：5000里/天\n");
        prompt.append("  - 元婴：2万里/天\n");
        prompt.append("• ⚠️ AI在写赶路场景时，必须计算时间和费用！\n\n");

        prompt.append("【货币护栏】\n");
        prompt.append("必须设定完整的兑换比例和物价体系：\n");
        prompt.append("• 灵石兑换：\n");
        // These ratios repeat the currency tiers from the resource section as separate string
        // literals, so a change to one must be copied to the other by hand.
        prompt.append("  - 1中品 = 100下品\n");
        prompt.append("  - 1上品 = 100中品 = 10,000下品\n");
        prompt.append("  - 1极品 = 100上品 = 1,000,000下品\n\n");
        prompt.append("• 物价体系：\n");
        prompt.append("  - 筑基丹：1000上品灵石\n");
        prompt.append("  - 金丹：1极品灵石\n");
        prompt.append("  - 元婴丹：10极品灵石\n");
        prompt.append("  - 下品法器：100上品灵石\n");
        prompt.append("  - 中品法器：1000上品灵石\n");
        prompt.append("  - 上品法器：1极品灵石\n");
        prompt.append("• ⚠️ AI在写交易/拍卖场景时，必须参考此物价表！\n\n");
    }

    /**
     * 追加：冲突层设定（阶段目标拆解 + 支线副本 + 情感冲突）
     * 根据总章节数计算建议卷数
     */
    private static void appendConflictSystemRules(StringBuilder sb, int totalChapters) {
        // This appends to the caller's builder without clearing it, so the section lands after
        // whatever the caller has already written, in the order appended here.
        sb.append("=== 冲突层设定（剧情发动机） ===\n\n");
        
        // === 阶段目标拆解 ===
        sb.append("【阶段目标拆解】\n");
        sb.append("必须将主线目标拆解为每卷的小目标，确保每个阶段都有明确目标：\n");
        
        // The volume count is the only part of this section that depends on input. The chapter
        // total itself is not written into this text.
        int recommendedVolumes = calculateRecommendedVolumes(totalChapters);
        sb.append("• 建议分为").append(recommendedVolumes).append("卷，每卷设定1-2个阶段目标\n");
        // The example list always has five entries, whatever the recommended count is, so the two
        // can disagree. The "reference only" wording keeps the model from copying the examples as
        // fixed volumes.
        sb.append("• 示例（仅供参考，需根据用户输入调整）：\n");
        sb.append("  - 第一卷目标：立足宗门 + 复仇第一步（杀死仇人手下）\n");
        sb.append("  - 第二卷目标：突破境界 + 揭开身世之谜的第一层真相\n");
        sb.append("  - 第三卷目标：参加百宗大会 + 获得关键传承\n");
        sb.append("  - 第四卷目标：对抗第一层反派 + 保护女主\n");
        sb.append("  - 最后卷目标：终极决战 + 完成主线目标\n\n");
        
        // === 支线副本模板 ===
        sb.append("【支线副本模板】\n");
        // Five templates are offered, but only three to five are required, so the model may drop
        // some.
        sb.append("必须设定3-5个支线副本类型，丰富剧情：\n\n");
        sb.append("1. 秘境探险：\n");
        // "第X章" is left as a placeholder for the model to fill. The closing warning requires every
        // such placeholder to become a real chapter number.
        sb.append("   - 触发节点：第X章\n");
        sb.append("   - 副本目标：获得XX传承/宝物\n");
        sb.append("   - 危险等级：对应境界\n");
        sb.append("   - 奖励：功法/法宝/丹药\n\n");
        sb.append("2. 拍卖会：\n");
        sb.append("   - 触发节点：第X章\n");
        sb.append("   - 拍卖物品：XX材料/丹药/功法\n");
        sb.append("   - 竞争对手：XX势力\n");
        sb.append("   - 冲突爆点：竞价冲突/拍卖后追杀\n\n");
        sb.append("3. 百宗大会/比武大会：\n");
        sb.append("   - 触发节点：第X章\n");
        sb.append("   - 比赛规则：擂台赛/积分赛/生死战\n");
        sb.append("   - 主角名次：前三/冠军\n");
        sb.append("   - 奖励：进入圣地/获得宝物\n\n");
        sb.append("4. 试炼塔/闯关：\n");
        sb.append("   - 触发节点：第X章\n");
        sb.append("   - 层数设定：99层/108层\n");
        sb.append("   - 每层挑战：战斗/解谜/幻境\n");
        sb.append("   - 通关奖励：传承/法宝\n\n");
        sb.append("5. 兽潮/魔潮：\n");
        sb.append("   - 触发节点：第X章\n");
        sb.append("   - 规模：小型/中型/大型/灭世级\n");
        sb.append("   - 主角作用：力挽狂澜/保护宗门\n");
        sb.append("   - 奖励：宗门贡献/声望提升\n\n");
        
        // === 情感冲突爆点（增强故事感染力） ===
        sb.append("【情感冲突爆点】\n");
        sb.append("必须设定3-5个情感冲突节点，增强故事感染力：\n\n");
        sb.append("1. 亲情冲突：\n");
        sb.append("   - 师傅牺牲（第X章）\n");
        sb.append("   - 父母真相揭露（第X章）\n");
        sb.append("   - 兄弟背叛（第X章）\n\n");
        sb.append("2. 爱情冲突：\n");
        sb.append("   - 女主误会（第X章）\n");
        sb.append("   - 女主被抓（第X章）\n");
        sb.append("   - 女主牺牲（第X章）\n");
        sb.append("   - 女主复活（第X章）\n\n");
        sb.append("3. 兄弟情冲突：\n");
        sb.append("   - 挚友背叛（第X章）\n");
        sb.append("   - 挚友牺牲（第X章）\n");
        sb.append("   - 兄弟反目（第X章）\n\n");
        sb.append("⚠️ 所有节点必须标注具体章节号，且不能超出总章节数！\n\n");
    }
    
    /**
     * 都市小说特定设定
     */
    private static void appendDushiSpecificRules(StringBuilder sb) {
        // The output is fixed text that does not depend on any input, so each call appends the
        // same block.
        sb.append("=== 都市小说特定设定 ===\n\n");
        
        // 商业体系（核心）
        sb.append("【商业体系】（核心）\n");
        sb.append("• 公司发展路径：\n");
        sb.append("  - 创业期：启动资金/团队组建/产品开发\n");
        sb.append("  - 成长期：A轮/B轮/C轮融资\n");
        sb.append("  - 成熟期：上市/市值增长/行业地位\n");
        sb.append("  - 扩张期：收购/并购/国际化\n\n");
        
        sb.append("• 商业模式示例：\n");
        sb.append("  - 互联网：社交/电商/短视频/AI应用\n");
        sb.append("  - 房地产：开发/投资/物业管理\n");
        sb.append("  - 金融：投资/基金/风投/私募\n");
        sb.append("  - 制造业：科技制造/新能源/芯片\n\n");
        
        sb.append("• 商战手段：\n");
        sb.append("  - 正当竞争：产品创新/营销策略/价格战\n");
        sb.append("  - 灰色手段：商业间谍/挖角/舆论战\n");
        sb.append("  - 资本手段：收购/并购/恶意竞争\n\n");
        
        // 社会关系体系（核心）
        sb.append("【社会关系体系】（核心）\n");
        sb.append("• 社会阶层：\n");
        sb.append("  - 底层：打工族/小商贩（月入<1万）\n");
        sb.append("  - 中产：白领/小老板（月入1-10万）\n");
        sb.append("  - 富豪：企业家/投资人（资产千万-亿级）\n");
        sb.append("  - 顶级家族：百亿/千亿级家族\n\n");
        
        sb.append("• 人脉网络：\n");
        sb.append("  - 政商关系：官员/商人/利益交换\n");
        sb.append("  - 商业联盟：行业协会/商会/合作伙伴\n");
        sb.append("  - 隐形势力：地下势力/古武家族/隐世高人\n\n");
        
        sb.append("• 社交场景：\n");
        sb.append("  - 酒会/拍卖会/慈善晚宴\n");
        sb.append("  - 商业峰会/行业论坛\n");
        sb.append("  - 高尔夫球场/私人会所\n\n");
        
        // 现代背景设定（核心）
        sb.append("【现代背景设定】（核心）\n");
        sb.append("• 时代背景：2020年代（或具体年份）\n");
        sb.append("• 城市设定：\n");
        sb.append("  - 一线城市：北京/上海/深圳/广州\n");
        sb.append("  - 国际都市：纽约/伦敦/东京\n");
        sb.append("  - 架空城市：江海市/天海市\n\n");
        
        sb.append("• 科技水平：\n");
        sb.append("  - 互联网时代/移动互联网/AI时代\n");
        sb.append("  - 5G/物联网/区块链/元宇宙\n\n");
        
        // 特殊能力体系（可选）
        sb.append("【特殊能力体系】（可选）\n");
        sb.append("• 都市异能：透视/预知/读心/控制/治愈\n");
        sb.append("• 医术传承：中医/针灸/秘方/神医\n");
        sb.append("• 古武体系：内力/外功/武学境界\n\n");
        
        // 成长体系（替代修炼）
        sb.append("【成长体系】（替代修炼）\n");
        sb.append("• 财富等级：\n");
        sb.append("  - 穷屌丝：负债/月光族\n");
        sb.append("  - 小富：百万资产\n");
        sb.append("  - 中产：千万资产\n");
        sb.append("  - 富豪：亿级资产\n");
        sb.append("  - 顶级富豪：百亿/千亿资产\n\n");
        
        sb.append("• 社会地位：\n");
        sb.append("  - 无名小卒→小有名气→行业大佬→商业传奇\n\n");
        
        sb.append("• 能力成长：\n");
        sb.append("  - 商业能力/社交能力/特殊能力\n\n");
    }

    /**
     * Writes the sci-fi section into the caller's builder in place and returns nothing; a null
     * builder fails on the first append. Every block ends with a blank line so the next section
     * starts as its own paragraph.
     */
    private static void appendKehuanSpecificRules(StringBuilder prompt) {
        prompt.append("=== 科幻小说特定设定 ===\n\n");

        prompt.append("【科技树体系】（核心）\n");
        prompt.append("• 科技等级：\n");
        prompt.append("  - 行星级：掌握行星资源/核聚变\n");
        prompt.append("  - 恒星级：戴森球/恒星能量利用\n");
        prompt.append("  - 星系级：星系航行/虫洞技术\n");
        prompt.append("  - 宇宙级：跨星系/维度技术\n\n");

        // Arrow chains list stages from lowest to highest, so their order carries the ranking and
        // must be kept when entries are added.
        prompt.append("• 科技分支：\n");
        prompt.append("  - 能源科技：核能→反物质→暗能量→零点能\n");
        prompt.append("  - 武器科技：激光→粒子炮→反物质武器→维度武器\n");
        prompt.append("  - 生物科技：基因改造→克隆→意识上传\n");
        prompt.append("  - 空间科技：曲速引擎→虫洞→空间折叠\n");
        prompt.append("  - AI科技：弱AI→强AI→超级AI→机械意识\n\n");

        prompt.append("【星际体系】（核心）\n");
        prompt.append("• 宇宙地图：\n");
        prompt.append("  - 太阳系→银河系→本星系群→已知宇宙\n");
        prompt.append("  - 星球类型：母星/殖民星/资源星/战争前线/废弃星\n\n");

        prompt.append("• 星际航行：\n");
        prompt.append("  - 亚光速：0.1-0.9倍光速\n");
        prompt.append("  - 光速：1倍光速\n");
        prompt.append("  - 超光速：曲速引擎/虫洞/空间跳跃\n\n");

        prompt.append("【文明等级体系】（核心）\n");
        // Levels are numbered 0 to 4 inside the text itself; renumber every line if a level is
        // inserted.
        prompt.append("• 文明分级（卡尔达肖夫指数）：\n");
        prompt.append("  - 0级文明：行星文明（当前地球）\n");
        prompt.append("  - 1级文明：行星能量完全利用\n");
        prompt.append("  - 2级文明：恒星能量完全利用\n");
        prompt.append("  - 3级文明：星系能量完全利用\n");
        prompt.append("  - 4级文明：宇宙能量完全利用\n\n");

        prompt.append("• 种族设定：\n");
        prompt.append("  - 人类/外星种族/机械种族/能量生命/高维生命\n\n");

        prompt.append("【机甲/战舰体系】（核心）\n");
        prompt.append("• 机甲等级：\n");
        prompt.append("  - 轻型机甲：侦察/快速突击\n");
        prompt.append("  - 中型机甲：主战机甲\n");
        prompt.append("  - 重型机甲：攻坚/防御\n");
        prompt.append("  - 超重型机甲：战略级\n");
        prompt.append("  - 神级机甲：文明级武器\n\n");

        prompt.append("• 战舰等级：\n");
        prompt.append("  - 护卫舰→巡洋舰→战列舰→航母→母舰→星际要塞\n\n");

        // This block stands in for a cultivation system in this genre, as its heading says.
        prompt.append("【基因/进化体系】（替代修炼）\n");
        prompt.append("• 基因等级：\n");
        prompt.append("  - 普通人类（基因锁未开启）\n");
        prompt.append("  - 基因战士（一阶基因锁）\n");
        prompt.append("  - 超级战士（二阶基因锁）\n");
        prompt.append("  - 完美进化（三阶基因锁）\n");
        prompt.append("  - 神级生命（四阶基因锁）\n\n");

        prompt.append("• 能力类型：\n");
        prompt.append("  - 力量型/速度型/精神型/元素型/空间型\n\n");

        prompt.append("【势力体系】\n");
        prompt.append("• 人类势力：地球联邦/星际帝国/自由联盟/商业集团\n");
        prompt.append("• 外星势力：虫族/机械族/精神族/能量族\n");
        prompt.append("• 中立势力：星际商会/雇佣兵团/探险者公会\n\n");
    }

    // ==================== 历史小说特定设定 ====================

    /**
     * 历史小说类型特定设定
     */
    private static void appendLishiSpecificRules(StringBuilder prompt) {
        // Same contract as the sci-fi method: appends in place, and each block ends with a blank
        // line.
        prompt.append("=== 历史小说特定设定 ===\n\n");

        prompt.append("【朝代背景设定】（核心）\n");
        prompt.append("• 时代选择：\n");
        prompt.append("  - 真实朝代：春秋战国/秦汉/三国/隋唐/宋元/明清\n");
        prompt.append("  - 架空朝代：大周/大明/大唐（架空版本）\n\n");

        prompt.append("• 历史事件：\n");
        prompt.append("  - 真实事件：参考真实历史\n");
        prompt.append("  - 架空改编：合理改编历史走向\n\n");

        prompt.append("【官职体系】（核心）\n");
        prompt.append("• 官职等级：\n");
        prompt.append("  - 九品十八级：正一品→从九品\n");
        prompt.append("  - 三公九卿：丞相/太尉/御史大夫\n");
        prompt.append("  - 六部架构：吏/户/礼/兵/刑/工\n\n");

        prompt.append("• 官职权力：\n");
        prompt.append("  - 实权官职：地方官/兵部/户部\n");
        prompt.append("  - 虚职：太子太傅/荣誉官职\n\n");

        prompt.append("• 升迁路径：\n");
        prompt.append("  - 科举：秀才→举人→进士→翰林→官员\n");
        prompt.append("  - 军功：立功→升官→封爵\n");
        prompt.append("  - 世袭/恩荫：家族传承\n\n");

        prompt.append("【权谋体系】（核心）\n");
        prompt.append("• 朝堂斗争：\n");
        prompt.append("  - 党争：文官集团/武将集团/外戚/宦官\n");
        prompt.append("  - 权力斗争：皇帝/太子/藩王/权臣\n\n");

        prompt.append("• 权谋手段：\n");
        prompt.append("  - 联姻/暗杀/栽赃/舆论战/兵变/夺嫡\n\n");

        prompt.append("【军事体系】\n");
        prompt.append("• 军队编制：禁军/边军/地方军/私兵\n");
        prompt.append("• 军职体系：将军/校尉/都尉/千户/百户\n");
        prompt.append("• 战争类型：攻城战/野战/水战/骑兵战\n\n");

        prompt.append("【经济体系】\n");
        prompt.append("• 货币体系：铜钱/银两/金锭/纸币\n");
        prompt.append("• 商业体系：商会/盐商/丝绸之路/海贸\n");
        prompt.append("• 土地制度：田庄/佃农/地租\n\n");

        prompt.append("【成长体系】（替代修炼）\n");
        prompt.append("• 权力等级：\n");
        // Ranks run from commoner to emperor in arrow order.
        prompt.append("  - 平民→小官（县令）→地方官（知府）→朝廷大员（尚书）→权臣→皇帝\n\n");

        prompt.append("• 军功体系：\n");
        prompt.append("  - 士兵→小将→将军→大将军→兵马大元帅\n\n");

        // Marked optional, unlike the core blocks, and appended after all of them.
        prompt.append("【特殊元素】（可选）\n");
        prompt.append("• 穿越设定：现代知识/系统辅助/历史记忆\n");
        prompt.append("• 金手指：预知历史/科技树/现代物品\n\n");
    }

    // ==================== 军事/灵异小说特定设定 ====================

    /**
     * 军事小说类型特定设定
     */
    private static void appendJunshiSpecificRules(StringBuilder prompt) {
        prompt.append("=== 军事小说特定设定 ===\n\n");

        prompt.append("【军队编制体系】（核心）\n");
        prompt.append("• 编制层级：班→排→连→营→团→旅→师→军→集团军\n");
        prompt.append("• 军种划分：陆军/海军/空军/特种部队/后勤部队\n\n");

        prompt.append("【军衔体系】（核心）\n");
        prompt.append("• 军衔等级：\n");
        prompt.append("  - 士兵：列兵→上等兵→士官\n");
        prompt.append("  - 尉官：少尉→中尉→上尉\n");
        prompt.append("  - 校官：少校→中校→上校→大校\n");
        prompt.append("  - 将官：少将→中将→上将\n\n");

        prompt.append("【武器装备体系】（核心）\n");
        prompt.append("• 轻武器：手枪/步枪/机枪/狙击枪\n");
        prompt.append("• 重武器：火炮/坦克/装甲车/导弹\n");
        prompt.append("• 海空装备：战斗机/轰炸机/驱逐舰/航母\n\n");

        prompt.append("【战争与战术体系】\n");
        prompt.append("• 战争类型：阵地战/运动战/游击战/城市战/特种作战\n");
        prompt.append("• 战术手段：侦察/伏击/穿插/包围/火力压制/情报战\n\n");

        prompt.append("【成长体系】（替代修炼）\n");
        prompt.append("• 军衔晋升：\n");
        prompt.append("  - 新兵→老兵→班长→排长→连长→营长→团长→将军\n\n");

        prompt.append("• 军功体系：\n");
        prompt.append("  - 嘉奖→三等功→二等功→一等功→战斗英雄\n\n");

        prompt.append("【势力体系】\n");
        prompt.append("• 我方部队/友军/敌军/雇佣兵/情报机构\n\n");
    }

    /**
     * 灵异小说类型特定设定
     */
    private static void appendLingyiSpecificRules(StringBuilder prompt) {
        prompt.append("=== 灵异小说特定设定 ===\n\n");

        prompt.append("【鬼怪等级体系】（核心）\n");
        prompt.append("• 灵异等级：\n");
        prompt.append("  - 游魂：无意识徘徊，只能制造轻微异象\n");
        prompt.append("  - 怨灵：执念深重，可伤人\n");
        prompt.append("  - 厉鬼：凶煞成形，可杀人\n");
        prompt.append("  - 鬼王：统御一方，形成鬼域\n");
        prompt.append("  - 禁忌级：无法理解、无法消灭的存在\n\n");

        prompt.append("【驱邪体系】（核心）\n");
        prompt.append("• 驱邪手段：\n");
        prompt.append("  - 法器：桃木剑/铜钱剑/八卦镜/罗盘\n");
        prompt.append("  - 符箓：镇鬼符/驱邪符/护身符\n");
        prompt.append("  - 术法：阵法/咒语/请神/通灵\n\n");

        prompt.append("【灵异规则与禁忌】（核心）\n");
        prompt.append("• 每种灵异都有触发规则与禁忌，违反者必遭反噬\n");
        prompt.append("• 规则必须前后一致，破解方法必须来自已埋设的线索\n\n");

        prompt.append("【调查解谜结构】\n");
        prompt.append("• 事件结构：异象出现→调查线索→接近真相→直面灵异→破解规则\n");
        prompt.append("• 每个事件必须有来龙去脉，真相揭露要震撼\n\n");

        prompt.append("【成长体系】（替代修炼）\n");
        prompt.append("• 灵力/能力等级：\n");
        prompt.append("  - 普通人→阴阳眼→入门术士→正式术士→大师→宗师\n\n");

        prompt.append("【势力体系】\n");
        prompt.append("• 道门/佛门/民间术士/灵异调查机构/邪修组织\n\n");
    }

    /**
     * Appends the four narrative-line rule sections to the end of builder, in the fixed order 1 to
     * 4. Nothing already in builder is cleared. genre only chooses the growth-curve block in
     * section 2, and chapterCount is printed into that section. A null genre fails every == test
     * and gets the generic curve.
     */
    private static void appendCoreNarrativeLinesRules(StringBuilder builder, NovelGenre genre, int chapterCount) {
        builder.append("=== 核心叙事线设定（必须贯穿全书） ===\n\n");

        // 1. 主角成长动力线
        builder.append("【1. 主角成长动力线】\n");
        builder.append("主角的成长必须有明确的核心动力，贯穿整个小说设定：\n\n");

        builder.append("【动力类型】（根据用户输入选择或创造，以下仅供参考）\n");
        builder.append("• 复仇型：为家族/师门/爱人复仇，仇恨驱动成长\n");
        builder.append("  - 必须设定：仇人身份、仇恨来源、复仇的阶段性目标\n");
        builder.append("  - 章节分布：第X章埋下仇恨、第Y章小复仇、第Z章终极复仇\n\n");

        builder.append("• 守护型：守护家人/宗门/世界，责任驱动成长\n");
        builder.append("  - 必须设定：守护对象、威胁来源、守护的阶段性挑战\n");
        builder.append("  - 章节分布：第X章确立守护目标、第Y章守护危机、第Z章终极守护\n\n");

        builder.append("• 变强型：追求力量巅峰，野心驱动成长\n");
        builder.append("  - 必须设定：变强的终极目标（成仙/称霸/超越某人）\n");
        builder.append("  - 章节分布：第X章立下目标、第Y章阶段性突破、第Z章达成目标\n\n");

        builder.append("• 复活型：复活爱人/师傅/亲人，执念驱动成长\n");
        builder.append("  - 必须设定：复活对象、复活条件、收集条件的过程\n");
        builder.append("  - 章节分布：第X章失去爱人、第Y章获得复活线索、第Z章成功复活\n\n");

        builder.append("• 探索型：揭开身世/真相/世界秘密，好奇驱动成长\n");
        builder.append("  - 必须设定：核心谜团、真相的层层揭示\n");
        builder.append("  - 章节分布：第X章发现疑点、第Y章部分真相、第Z章完整真相\n\n");

        builder.append("【⚠️ 核心要求】\n");
        builder.append("• 成长动力必须在前10%章节内明确建立\n");
        builder.append("• 每个阶段性目标必须标注具体章节号\n");
        builder.append("• 动力线必须与主线剧情深度融合，不能独立存在\n");
        builder.append("• 动力可以有多个，但必须有一个核心主动力\n");
        builder.append("• 动力的实现过程要有挫折和转折，不能一帆风顺\n\n");

        // 2. 成长速度控制
        builder.append("【2. 主角成长速度控制】\n");
        builder.append("必须根据总章节数（").append(chapterCount).append("章）合理规划主角的成长曲线，避免过快或过慢：\n\n");

        // Only these three genres get a numeric realm table. The other branches give percentage
        // phases only, so only this branch uses chapterCount for arithmetic.
        if (genre == NovelGenre.XUANHUAN || genre == NovelGenre.XIANXIA || genre == NovelGenre.YOUXI) {
            builder.append("【修炼境界成长曲线】\n");
            // The 8 realms and 4 sub-realms named here must match the divisors below and the eight
            // table rows. Change all of them together.
            builder.append("假设你设定了8个大境界，每个大境界4个小境界，总章节").append(chapterCount).append("章：\n\n");

            // Integer division truncates, so the averages are rounded down. For 1000 chapters,
            // this gives 125 per realm and 125 / 4 = 31 per sub-realm. Below 8 chapters the realm
            // average is 0, and below 32 chapters the sub-realm average is 0.
            int chaptersPerRealm = chapterCount / 8;
            int chaptersPerSubRealm = chaptersPerRealm / 4;

            builder.append("【建议成长节奏】\n");
            builder.append("• 每个大境界平均：约").append(chaptersPerRealm).append("章\n");
            builder.append("• 每个小境界平均：约").append(chaptersPerSubRealm).append("章\n");
            builder.append("• 前期（0-30%）：成长较快，建立基础实力\n");
            builder.append("• 中期（30-70%）：成长放缓，注重积累和感悟\n");
            builder.append("• 后期（70-100%）：成长加速，冲刺最终境界\n\n");

            builder.append("【成长曲线示例】（总").append(chapterCount).append("章）\n");
            // Each boundary is chapterCount times a fraction, truncated by the int cast. Every row
            // starts one after the previous row's end, so the rows are contiguous. For 1000
            // chapters the rows are 1-50, 51-150, 151-300, 301-500, 501-700, 701-850, 851-950 and
            // 951-1000.
            builder.append("• 第1-").append((int)(chapterCount*0.05)).append("章：第1境界（起点）\n");
            builder.append("• 第").append((int)(chapterCount*0.05)+1).append("-").append((int)(chapterCount*0.15)).append("章：第2境界\n");
            builder.append("• 第").append((int)(chapterCount*0.15)+1).append("-").append((int)(chapterCount*0.3)).append("章：第3境界\n");
            builder.append("• 第").append((int)(chapterCount*0.3)+1).append("-").append((int)(chapterCount*0.5)).append("章：第4境界\n");
            builder.append("• 第").append((int)(chapterCount*0.5)+1).append("-").append((int)(chapterCount*0.7)).append("章：第5境界\n");
            builder.append("• 第").append((int)(chapterCount*0.7)+1).append("-").append((int)(chapterCount*0.85)).append("章：第6境界\n");
            builder.append("• 第").append((int)(chapterCount*0.85)+1).append("-").append((int)(chapterCount*0.95)).append("章：第7境界\n");
            // The last row ends at chapterCount itself rather than a computed fraction, so the
            // table always reaches the final chapter.
            builder.append("• 第").append((int)(chapterCount*0.95)+1).append("-").append(chapterCount).append("章：第8境界（巅峰）\n\n");

        } else if (genre == NovelGenre.DUSHI) {
            builder.append("【都市能力/财富成长曲线】\n");
            builder.append("• 前期（0-30%）：从底层起步，小有成就\n");
            builder.append("• 中期（30-70%）：财富/能力稳步提升，进入上流社会\n");
            builder.append("• 后期（70-100%）：成为行业巨头/能力巅峰\n\n");

        } else if (genre == NovelGenre.LISHI || genre == NovelGenre.JUNSHI) {
            builder.append("【权力/军衔成长曲线】\n");
            builder.append("• 前期（0-30%）：从底层士兵/小官开始\n");
            builder.append("• 中期（30-70%）：逐步晋升，掌握实权\n");
            builder.append("• 后期（70-100%）：成为将军/权臣/帝王\n\n");

        } else {
            builder.append("【能力成长曲线】\n");
            builder.append("• 前期（0-30%）：能力觉醒，初步掌握\n");
            builder.append("• 中期（30-70%）：能力提升，熟练运用\n");
            builder.append("• 后期（70-100%）：能力巅峰，融会贯通\n\n");
        }

        // The prohibitions and practices below are appended for every genre. Their realm and
        // breakthrough wording therefore also reaches the non-cultivation branches.
        builder.append("【⚠️ 严格禁止】\n");
        builder.append("❌ 禁止前10%章节就达到中期境界\n");
        builder.append("❌ 禁止前50%章节就达到最终境界\n");
        builder.append("❌ 禁止连续5章都有境界突破\n");
        builder.append("❌ 禁止没有积累就突然突破\n");
        builder.append("❌ 禁止成长速度前后不一致（前期慢后期突然飞升）\n\n");

        builder.append("【✅ 正确做法】\n");
        builder.append("✅ 每次突破都要有充分的铺垫（至少3-5章）\n");
        builder.append("✅ 突破后要有稳固期，不能立即再突破\n");
        builder.append("✅ 成长曲线要符合S型：慢→快→慢→快\n");
        builder.append("✅ 主角可以通过技巧/装备/智慧越级战斗，而非境界碾压\n\n");

        // 3. 感情线贯穿设定
        builder.append("【3. 感情线贯穿设定】\n");
        builder.append("感情线必须贯穿整个小说设定，与主线深度融合：\n\n");

        builder.append("【感情线类型】\n");
        builder.append("• 单女主：一条深度感情线，从相识到相知到相爱\n");
        builder.append("• 双女主：两条并行感情线，各有特色和发展\n");
        builder.append("• 多女主：3-5条感情线，主次分明，不能平均用力\n\n");

        // The stage percentages run 10-20, 20-50, 50-70, 70-90 and 90-100, so together they cover
        // the whole book. Keep them adjacent if one range changes.
        builder.append("【感情线发展阶段】（必须标注具体章节）\n");
        builder.append("1. 相识阶段（前10-20%）：\n");
        builder.append("   - 第X章：初次相遇，留下印象\n");
        builder.append("   - 第Y章：再次相遇，产生好感\n");
        builder.append("   - 关键事件：救命之恩/共同战斗/误会冲突\n\n");

        builder.append("2. 相知阶段（20-50%）：\n");
        builder.append("   - 第X章：并肩作战，互相了解\n");
        builder.append("   - 第Y章：患难与共，感情升温\n");
        builder.append("   - 关键事件：生死危机/秘密分享/误会解除\n\n");

        builder.append("3. 相爱阶段（50-70%）：\n");
        builder.append("   - 第X章：确认心意，表白或暗示\n");
        builder.append("   - 第Y章：确立关系，甜蜜时光\n");
        builder.append("   - 关键事件：表白成功/定情信物/初吻\n\n");

        builder.append("4. 考验阶段（70-90%）：\n");
        builder.append("   - 第X章：感情危机，外部阻力\n");
        builder.append("   - 第Y章：生死离别，深刻考验\n");
        builder.append("   - 关键事件：女主被抓/女主牺牲/强敌威胁\n\n");

        builder.append("5. 升华阶段（90-100%）：\n");
        builder.append("   - 第X章：克服困难，重新团聚\n");
        builder.append("   - 第Y章：感情升华，圆满结局\n");
        builder.append("   - 关键事件：女主复活/共同战斗/终成眷属\n\n");

        builder.append("【感情线与主线融合】\n");
        builder.append("• 女主不能只是花瓶，必须在主线中发挥作用\n");
        builder.append("• 感情线的发展要推动主线剧情\n");
        builder.append("• 感情危机要与主线危机同步爆发\n");
        builder.append("• 女主的成长要与主角的成长相呼应\n\n");

        builder.append("【⚠️ 严格要求】\n");
        builder.append("• 必须在前20%章节内引入女主角色\n");
        builder.append("• 感情线的每个阶段都要有具体章节节点\n");
        builder.append("• 女主牺牲/消失节点必须预留足够复活/重逢空间（至少300章）\n");
        builder.append("• 感情线不能突然消失，必须持续到结局\n");
        builder.append("• 多女主时，每条感情线都要有独特性，不能雷同\n\n");

        // 4. 势力线贯穿设定
        builder.append("【4. 主角势力线发展】\n");
        builder.append("主角的势力发展必须贯穿全书，从孤身一人到建立强大势力：\n\n");

        // The faction stages follow the same pattern, running 10-20, 20-40, 40-70, 70-90 and
        // 90-100.
        builder.append("【势力发展阶段】（必须标注具体章节）\n");
        builder.append("1. 孤身阶段（前10-20%）：\n");
        builder.append("   - 主角单打独斗，积累初期实力\n");
        builder.append("   - 结识第一批追随者/朋友\n");
        builder.append("   - 第X章：收服第一个追随者\n\n");

        builder.append("2. 小团队阶段（20-40%）：\n");
        builder.append("   - 形成3-5人的核心小队\n");
        builder.append("   - 建立初步的势力雏形\n");
        builder.append("   - 第X章：组建小队\n");
        builder.append("   - 第Y章：获得第一个据点/资源\n\n");

        builder.append("3. 势力扩张阶段（40-70%）：\n");
        builder.append("   - 收徒/招募，势力人数增加\n");
        builder.append("   - 建立宗门/公会/组织\n");
        builder.append("   - 第X章：正式建立势力\n");
        builder.append("   - 第Y章：势力初具规模（10-100人）\n");
        builder.append("   - 第Z章：收服第一批弟子/下属\n\n");

        builder.append("4. 势力成熟阶段（70-90%）：\n");
        builder.append("   - 势力成为一方霸主\n");
        builder.append("   - 与其他大势力抗衡\n");
        builder.append("   - 第X章：势力达到巅峰（100-1000人）\n");
        builder.append("   - 第Y章：培养出强大弟子/下属\n\n");

        builder.append("5. 势力统一阶段（90-100%）：\n");
        builder.append("   - 统一区域/行业/世界\n");
        builder.append("   - 成为最强势力\n");
        builder.append("   - 第X章：势力称霸\n\n");

        builder.append("【势力发展要素】\n");
        builder.append("必须包含以下要素，并标注具体章节：\n\n");

        builder.append("• 核心成员设定：\n");
        builder.append("  - 第一追随者：第X章加入，忠诚度最高\n");
        builder.append("  - 军师/智囊：第Y章加入，负责谋略\n");
        builder.append("  - 战力担当：第Z章加入，负责战斗\n");
        builder.append("  - 至少3-5个核心成员，每人有独立人物卡\n\n");

        builder.append("• 收徒系统（修炼类）：\n");
        builder.append("  - 第X章：收第一个徒弟\n");
        builder.append("  - 第Y章：徒弟成长，独当一面\n");
        builder.append("  - 第Z章：徒弟突破，为师门争光\n");
        builder.append("  - 至少2-3个重点徒弟，有成长线\n\n");

        builder.append("• 宗门/组织建设：\n");
        builder.append("  - 第X章：确立势力名称和宗旨\n");
        builder.append("  - 第Y章：建立总部/据点\n");
        builder.append("  - 第Z章：制定势力规则/功法/资源分配\n");
        builder.append("  - 第W章：势力首次对外展示实力\n\n");

        builder.append("• 势力冲突：\n");
        builder.append("  - 第X章：与其他势力的第一次冲突\n");
        builder.append("  - 第Y章：势力遭遇危机\n");
        builder.append("  - 第Z章：势力大战，确立地位\n\n");

        builder.append("【势力线与主线融合】\n");
        builder.append("• 势力发展要服务于主线目标\n");
        builder.append("• 势力成员要在关键战斗中发挥作用\n");
        builder.append("• 势力危机要与主角个人危机同步\n");
        builder.append("• 势力的成长要体现主角的领导力和魅力\n\n");

        builder.append("【⚠️ 严格要求】\n");
        builder.append("• 必须在前30%章节内开始建立势力雏形\n");
        builder.append("• 势力发展的每个阶段都要有具体章节节点\n");
        builder.append("• 核心成员必须有名字、性格、能力、加入原因\n");
        builder.append("• 势力不能突然消失，必须持续发展到结局\n");
        builder.append("• 势力规模要与主角实力匹配，不能过大或过小\n\n");

        // This summary names the four sections above in order. If a section is added or removed,
        // update both the count "四" and the list in the next line.
        builder.append("【四线融合总要求】\n");
        builder.append("以上四条核心叙事线（成长动力/成长速度/感情线/势力线）必须：\n");
        builder.append("• 在小说设定中全部体现，不得遗漏\n");
        builder.append("• 每条线都要有明确的章节节点标注\n");
        builder.append("• 四条线要相互交织，不能各自独立\n");
        builder.append("• 四条线的高潮要尽量同步，形成合力\n");
        builder.append("• 四条线都要在结局得到圆满解决\n\n");
    }

    // ==================== 进度跟踪和节奏控制 ====================
    
    /**
     * 添加进度上下文信息
     * 帮助AI了解当前生成的是小说的哪个阶段
     */
    private static void appendProgressContext(StringBuilder prompt, int startChapter, 
            int endChapter, int totalChapters) {
        // Start uses startChapter - 1, so the range covers the share already written before this
        // batch. For example, chapters 11–20 of 100 give 10.0% → 20.0%. Because the division is in
        // double, a totalChapters of 0 throws nothing; it yields NaN or Infinity.
        double startProgress = (startChapter - 1) * 100.0 / totalChapters;
        double endProgress = endChapter * 100.0 / totalChapters;
        
        prompt.append("=== 总体规划与进度控制 ===\n");
        prompt.append("• 小说总章节数：").append(totalChapters).append(" 章\n");
        prompt.append("• 当前生成章节：第 ").append(startChapter).append(" 章到第 ").append(endChapter).append(" 章\n");
        prompt.append("• 进度占比：").append(String.format("%.1f%%", startProgress)).append(" → ").append(String.format("%.1f%%", endProgress)).append("\n");
        prompt.append("• 章节数量：").append(endChapter - startChapter + 1).append(" 章\n\n");
        
        // 根据进度给出指导
        double avgProgress = (startProgress + endProgress) / 2;
        // The stage comes from the batch midpoint, and each bound is exclusive. For example, 10% →
        // 20% averages to 15, which lands in the next stage. A NaN average fails every comparison
        // and falls into the final stage.
        if (avgProgress < 15) {
            prompt.append("【当前阶段：开篇铺垫期】\n");
            prompt.append("• 重点：建立世界观，引出主角，初步展现矛盾，吸引读者代入\n");
            prompt.append("• 节奏：前3章应快速进入主线，避免过多铺垫；前10章建立核心设定\n");
            prompt.append("• 等级：主角应有基础实力展示，但不宜过快提升\n\n");
        } else if (avgProgress < 35) {
            prompt.append("【当前阶段：能力发展期】\n");
            prompt.append("• 重点：主角能力成长，配角关系深化，小型冲突不断，伏笔埋设\n");
            prompt.append("• 节奏：每5-8章安排一次小高潮，逐步提升冲突规模\n");
            prompt.append("• 等级：稳步提升，可有1-2次境界突破，但需充分铺垫\n\n");
        } else if (avgProgress < 55) {
            prompt.append("【当前阶段：冲突升级期】\n");
            prompt.append("• 重点：主线矛盾激化，反派力量显现，角色面临重大选择\n");
            prompt.append("• 节奏：冲突密度增加，每3-5章一个转折，伏笔开始回收\n");
            prompt.append("• 等级：进入高级阶段，可有境界突破，但需重大事件支撑\n\n");
        } else if (avgProgress < 75) {
            prompt.append("【当前阶段：危机爆发期】\n");
            prompt.append("• 重点：重大危机降临，角色深度考验，关系网络重组\n");
            prompt.append("• 节奏：高潮迭起，每章都应有重要进展，悬念层层递进\n");
            prompt.append("• 等级：接近顶峰，突破需更大代价，可引入新的力量体系\n\n");
        } else if (avgProgress < 90) {
            prompt.append("【当前阶段：终局准备期】\n");
            prompt.append("• 重点：最终战力提升，伏笔密集回收，终极对决铺垫\n");
            prompt.append("• 节奏：紧凑推进，每章都应有关键信息或重要战斗\n");
            prompt.append("• 等级：达到顶峰或接近顶峰，为最终对决做准备\n\n");
        } else {
            prompt.append("【当前阶段：高潮收尾期】\n");
            prompt.append("• 重点：终极对决，所有线索收束，情感升华，圆满结局\n");
            prompt.append("• 节奏：最紧张激烈，每章都是高潮，逐步走向终结\n");
            prompt.append("• 等级：展现最强实力，可有最终突破或特殊状态\n\n");
        }
    }
    
    /**
     * 修炼进度推进规则：按成长曲线（5/15/30/50/70/85/95%）说明本批次章节所处的境界
     */
    private static void appendCultivationProgressionRules(StringBuilder prompt, int fromChapter,
            int toChapter, int totalChapters) {
        if (totalChapters <= 0) {
            return;
        }
        double[] bounds = {0.05, 0.15, 0.3, 0.5, 0.7, 0.85, 0.95};
        int fromRealm = 1;
        int toRealm = 1;
        int crossChapter = 0;
        for (double bound : bounds) {
            int last = (int) (totalChapters * bound);
            if (fromChapter > last) fromRealm++;
            if (toChapter > last) toRealm++;
            if (crossChapter == 0 && fromChapter <= last && toChapter > last) crossChapter = last + 1;
        }

        prompt.append("=== 修炼进度推进规则 ===\n");
        if (fromRealm == toRealm) {
            prompt.append("• 第").append(fromChapter).append("-").append(toChapter).append("章：主角应处于第").append(fromRealm).append("境界\n");
            prompt.append("• 本批次严禁突破大境界，最多安排一次小境界突破\n\n");
        } else {
            prompt.append("• 第").append(fromChapter).append("-").append(toChapter).append("章：主角从第").append(fromRealm).append("境界进入第").append(toRealm).append("境界\n");
            prompt.append("• 大境界突破只能安排在第").append(crossChapter).append("章附近，且需3-5章铺垫\n");
            prompt.append("• 除此之外最多安排一次小境界突破\n\n");
        }
    }

    // ==================== 详细题材规则 ====================
    
    /**
     * 题材详细规则的扩展点，目前不添加任何内容
     */
    private static void appendGenreSpecificDetailedRules(StringBuilder prompt, 
            NovelGenre genre, int targetChapters) {
    }
    
    /**
     * 计算建议的卷数
     */
    private static int calculateRecommendedVolumes(int totalChapters) {
        // Bounds are inclusive: 200 gives 2 and 201 gives 3. Zero or negative counts also give 2,
        // and anything above 2000 gives 7.
        if (totalChapters <= 200) return 2;
        if (totalChapters <= 500) return 3;
        if (totalChapters <= 1000) return 4;
        if (totalChapters <= 1500) return 5;
        if (totalChapters <= 2000) return 6;
        return 7;
    }
}
