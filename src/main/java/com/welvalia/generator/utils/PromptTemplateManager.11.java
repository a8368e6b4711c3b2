package com.welvalia.generator.utils;

public class PromptTemplateManager {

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
        requirements.append("• F-001（某个伏笔）→ 描述为\\\"主角在密室中发现奇异玉佩，隐约与梦中场景有关\\\"\n");
        requirements.append("• M-002（某段回忆）→ 描述为\\\"战斗中回忆起师父临终前的告诫\\\"\n");
        requirements.append("• T-003（某个任务）→ 描述为\\\"接受宗门试炼任务，需在三日内猎杀妖兽\\\"\n");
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
}
