package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

public class PromptTemplateManager {

    /**
     * 根据章节进度动态添加不同阶段的元素重点
     */
    private static void appendDynamicOutlineElements(StringBuilder sb, int startChapter, 
                                                    int endChapter, int totalChapters) {
        // Stage comes from the start chapter alone, and each lower bound is inclusive: 15/100 =
        // 0.15 is the growth stage. With zero totalChapters the result is NaN or Infinity, which
        // lands in the final stage.
        double startProgress = (double) startChapter / totalChapters;
        
        if (startProgress < 0.15) {
            // 开篇引入期 (0-15%)
            sb.append("【当前阶段：开篇引入期】\n");
            sb.append("重点：世界观展开、人物登场、初期冲突设置、读者代入感建立\n\n");
        } else if (startProgress < 0.35) {
            // 能力提升期 (15-35%)
            sb.append("【当前阶段：能力提升期】\n");
            sb.append("重点：主角成长曲线、能力体系展开、配角关系深化、小高潮设计\n\n");
        } else if (startProgress < 0.55) {
            // 冲突升级期 (35-55%)
            sb.append("【当前阶段：冲突升级期】\n");
            sb.append("重点：主线矛盾激化、反派势力崛起、伏笔开始回收、中期高潮布局\n\n");
        } else if (startProgress < 0.75) {
            // 危机爆发期 (55-75%)
            sb.append("【当前阶段：危机爆发期】\n");
            sb.append("重点：重大危机降临、角色考验加深、关系转折点、悬念强化\n\n");
        } else if (startProgress < 0.9) {
            // 终局准备期 (75-90%)
            sb.append("【当前阶段：终局准备期】\n");
            sb.append("重点：最终战力提升、伏笔密集回收、终极对决铺垫、情感线收束\n\n");
        } else {
            // 高潮收尾期 (90-100%)
            sb.append("【当前阶段：高潮收尾期】\n");
            sb.append("重点：终极对决、所有线索收束、情感升华、结局设计\n\n");
        }
    }

    /**
     * 回忆场景设计指导
     * 在特定章节范围内建议插入回忆场景，增强情感深度和人物立体感
     */
    private static void appendMemorySceneGuidance(StringBuilder sb, int startChapter, 
                                                int endChapter, int totalChapters, 
                                                NovelGenre genre) {
        // 根据章节进度决定是否需要此指导
        boolean shouldInclude = shouldIncludeMemoryGuidance(startChapter, endChapter, totalChapters);
        
        if (shouldInclude) {
            sb.append("【回忆场景设计指导】（可选，适时插入）\n");
            sb.append("在本批次章节中，可考虑在1-2个合适的章节插入回忆场景，增强情感深度和人物立体感。\n\n");
            sb.append("回忆场景结构：\n");
            sb.append("• 触发契机：（当前剧情中什么事件/对话/场景触发了回忆）\n");
            sb.append("• 回忆内容：（3-5句精炼描述，包含：历经的艰苦/死亡边缘的经历/背叛事件/努力变强的付出/重要转折点）\n");
            sb.append("• 人物关系变化：（因何事件导致关系变化？是否涉及阴谋/谋害/利用/背叛等）\n");
            
            // 根据题材类型定制回忆内容重点
            switch (genre) {
                case XUANHUAN:
                case XIANXIA:
                    sb.append("• 高潮点/爽点：（主角看破阴谋/反杀逆袭/危机中获得机遇/重伤后遇奇遇/顿悟突破等）\n");
                    break;
                case DUSHI:
                    sb.append("• 高潮点/爽点：（商业报复成功/能力觉醒契机/社会地位逆转/揭露真相等）\n");
                    break;
                case KEHUAN:
                    sb.append("• 高潮点/爽点：（科技突破瞬间/星际危机化解/机甲觉醒/文明对抗关键时刻等）\n");
                    break;
                case YOUXI:
                    sb.append("• 高潮点/爽点：（游戏中的死亡经历/公会背叛/Boss首杀/隐藏任务触发等）\n");
                    break;
                case LISHI:
                case JUNSHI:
                    sb.append("• 高潮点/爽点：（战场绝地反击/权谋布局成功/兄弟背叛与复仇/关键战役转折等）\n");
                    break;
                case LINGYI:
                    sb.append("• 高潮点/爽点：（真相揭露瞬间/灵异事件根源/生死逃脱/诅咒破解等）\n");
                    break;
                default:
                    break;
            }
            
            sb.append("• 影响分析：（对当前剧情的直接影响/对主角心理状态的影响/对能力或决策的影响）\n\n");
            
            sb.append("【回忆插入原则】\n");
            sb.append("• 不强制每章都有，仅在剧情需要、情感铺垫、角色深化时使用\n");
            sb.append("• 回忆必须与当前剧情有强关联，不能突兀插入\n");
            sb.append("• 回忆长度控制在200-400字，不可喧宾夺主\n");
            sb.append("• 回忆内容必须为前文未详述的新信息，避免重复\n");
            sb.append("• 回忆的触发和结束要自然流畅\n\n");
        }
    }
    
    /**
     * 判断是否应该包含回忆场景设计指导
     * @param startChapter 起始章节
     * @param endChapter 结束章节
     * @param totalChapters 总章节数
     * @return 是否应该包含
     */
    private static boolean shouldIncludeMemoryGuidance(int startChapter, int endChapter, 
                                                     int totalChapters) {
        // Progress exactly 0.9 falls through to sampling, not the late-stage rule. With zero
        // totalChapters, 0/0 is NaN, which fails both checks and goes to sampling.
        double startProgress = (double) startChapter / totalChapters;
        
        // 前10%不使用，让开篇更聚焦
        if (startProgress < 0.1) {
            return false;
        }
        
        // 90%之后仅长批次添加
        if (startProgress > 0.9) {
            // Batch size counts both ends, so 91–105 is 15 chapters and is skipped; at least 16
            // are needed.
            return endChapter - startChapter + 1 > 15; // 长批次才加
        }
        
        // 中间阶段按章节范围取样添加
        // 使用章节范围作为种子，确保同一范围每次结果一致但不同范围有变化
        int seed = startChapter * 31 + endChapter * 17; // 简单哈希
        // Same chapter range always gives the same answer. Example: 20–29 gives 20*31 + 29*17 =
        // 1113, and 1113 % 10 = 3, so it is included. A negative seed gives a remainder of 0 or
        // below, which always passes.
        return seed % 10 < 6; // 约60%的概率
    }
}
