package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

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
        sb.append("❌ 每个模块只能出现一次，写完5个模块后必须停止！\n");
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

}
