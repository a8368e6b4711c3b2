package com.welvalia.generator.utils;

public class PromptTemplateManager {
    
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
    
}
