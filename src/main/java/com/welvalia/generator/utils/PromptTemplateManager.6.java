package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * Static builders that append prompt sections to a StringBuilder owned by the caller. Every
 * section ends with a blank line so that sections appended one after another stay separated.
 */
public class PromptTemplateManager {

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
        sb.append("• 你的规划**必须**覆盖到第").append(chapterCount).append("章，严禁在").append(chapterCount - 100).append("章前草草完结！\n");
        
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
}
