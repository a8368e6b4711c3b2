package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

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
     * Appends only modules 1 to 3. Module 3 ends by pointing to module 4, so later appends must
     * supply it. genre must be non-null.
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
        prompt.append("- 写完立即进入模块4\n\n");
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
}
