package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * These helpers only append to the caller's builder and never clear it, so the caller decides what
 * text comes before and after.
 */
public class PromptTemplateManager {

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
}
