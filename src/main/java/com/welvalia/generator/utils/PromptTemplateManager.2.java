package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * 提示词模板管理器
 */
public class PromptTemplateManager {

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
        prompt.append("牢记：当前仅为全书的 ").append(String.format("%.1f", (double) toChapter / totalChapters * 100)).append("% 进度。\n");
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
        prompt.append("• 全局进度: ").append(String.format("%.1f%%", progress)).append("\n");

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
}
