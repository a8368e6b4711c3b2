package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {
    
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
