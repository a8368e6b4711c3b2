package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * 提示词模板管理器
 */
public class PromptTemplateManager {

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
}
