package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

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
}
