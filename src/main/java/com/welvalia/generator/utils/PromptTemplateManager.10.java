package com.welvalia.generator.utils;

import com.welvalia.generator.model.NovelGenre;

/**
 * Builds fixed prompt sections for chapter planning; the method below only appends to the caller's
 * builder.
 */
public class PromptTemplateManager {

    /**
     * 根据章节位置追加动态指导（黄金法则）
     */
    private static void appendDynamicGuidanceByPosition(StringBuilder prompt, int startRow, int endRow, int totalChapters, NovelGenre genre) {
        // Both row bounds are inclusive; if endRow is below startRow the count is zero or
        // negative, which falls into the smallest bucket.
        int chapterCount = endRow - startRow + 1;
        // Midpoint of the batch as a fraction of the whole book, e.g. rows 1–10 of 100 give 5.5 /
        // 100 = 0.055, which selects the opening-stage block. Double division means a zero
        // totalChapters yields Infinity (late stage) or NaN (no stage block) instead of throwing.
        double positionRatio = ((double) startRow + endRow) / 2.0 / totalChapters; // 理论位置

        prompt.append("【动态调整指导：章节分配的黄金法则】\n");
        prompt.append("本批次包含 ").append(chapterCount).append(" 章，必须按以下原则差异化设计：\n\n");

        // 根据批次大小动态调整铺垫/过渡/高潮比例
        prompt.append("【强制性章节类型分配】\n");
        prompt.append("优秀的小说需要节奏起伏，不能全是高潮章节。按以下比例分配：\n\n");

        // Buckets are upper-inclusive: exactly 10 chapters uses the 6–10 text, and exactly 20 uses
        // the 11–20 text.
        if (chapterCount <= 5) {
            // 5章以内
            prompt.append("5章以内批次的章节分配：\n");
            prompt.append("• 铺垫章节：2章（约40%） - 世界观展开、配角深化、日常修炼、关系建立\n");
            prompt.append("• 过渡章节：2章（约40%） - 小冲突、智斗、探索、准备\n");
            prompt.append("• 高潮章节：1章（约20%） - 战斗、突破、重大事件\n");
        } else if (chapterCount <= 10) {
            // 6-10章
            prompt.append("6-10章批次的章节分配：\n");
            prompt.append("• 铺垫章节：3-4章（30-40%） - 世界观展开、配角深化、日常修炼、关系建立\n");
            prompt.append("• 过渡章节：3-4章（30-40%） - 小冲突、智斗、探索、准备\n");
            prompt.append("• 高潮章节：2-3章（20-30%） - 战斗、突破、重大事件\n");
            prompt.append("\n【警告】10章内不要超过3个高潮章节，否则读者会疲劳！\n");
        } else if (chapterCount <= 20) {
            // 11-20章
            prompt.append("11-20章批次的章节分配：\n");
            prompt.append("• 铺垫章节：6-8章（30-40%） - 必须有足够的铺垫和呼吸空间\n");
            prompt.append("• 过渡章节：6-8章（30-40%） - 小冲突和情节推进\n");
            prompt.append("• 高潮章节：4-6章（20-30%） - 分散分布，不要集中\n");
            prompt.append("\n【警告】高潮章节要分散，建议每3-5章安排1个高潮章节！\n");
        } else {
            // 20章以上
            prompt.append("20章以上批次的章节分配：\n");
            prompt.append("• 铺垫章节：30-40%\n");
            prompt.append("• 过渡章节：30-40%\n");
            prompt.append("• 高潮章节：20-30%\n");
            prompt.append("\n采用'波浪式'节奏：铺垫→过渡→小高潮→铺垫→过渡→中高潮→铺垫→过渡→大高潮\n");
        }

        prompt.append("\n【什么是铺垫章节】\n");
        prompt.append("铺垫章节不是'无聊'章节，而是必要的节奏调整和深度建设：\n");
        prompt.append("• 世界观展开：宗门规则、修炼体系、势力格局、历史背景\n");
        prompt.append("• 配角深化：配角的独立剧情线、与主角的关系发展、配角间的互动\n");
        prompt.append("• 日常修炼：展现修炼过程、感悟、困难、小进步（不是境界突破）\n");
        prompt.append("• 关系建立：师徒情、兄弟情、爱情萌芽、友情深化、矛盾产生\n");
        prompt.append("• 资源准备：收集信息、获取材料、制定计划、布置陷阱\n");
        prompt.append("• 情感沉淀：内心独白、回忆往事、思考选择、价值观碰撞\n\n");

        prompt.append("【节奏变化的具体要求】\n");
        // This threshold differs from the allocation buckets, so a 5-chapter batch gets the small
        // allocation but the full rhythm rules.
        if (chapterCount >= 5) {
            prompt.append("不要让每章都是相同的节奏和强度：\n");
            prompt.append("• 快节奏章节（1-2章）：快速推进主要事件，信息密度高\n");
            prompt.append("• 慢节奏章节（2-3章）：深化角色关系、世界观、铺垫伏笔\n");
            prompt.append("• 交替模式：快→慢→快 或 慢→慢→快→慢\n");
            prompt.append("• 【禁止】连续5章都是快节奏或都是慢节奏\n\n");
        } else {
            prompt.append("章节较少，保持整体节奏一致但每章侧重点不同\n\n");
        }

        prompt.append("【冲突类型变化】\n");
        prompt.append("避免连续多章使用同类冲突：\n");
        prompt.append("• 交替使用：战斗冲突 ↔ 智力博弈 ↔ 情感冲突 ↔ 道德抉择\n");
        prompt.append("• 冲突规模：个人小冲突 → 团队中冲突 → 势力大冲突，交替出现\n");
        prompt.append("• 【禁止】连续4章都是战斗冲突\n");
        prompt.append("• 【禁止】连续3章都是同一个对手的冲突\n\n");

        prompt.append("【场景多样性】\n");
        prompt.append("避免场景重复和单调：\n");
        prompt.append("• 尽量让场景在不同地点切换（宗门→野外→密室→拍卖会→秘境）\n");
        prompt.append("• 环境多样化：室内/户外、白天/黑夜、平和/危险\n");
        prompt.append("• 场景功能：战斗场景/对话场景/修炼场景/探索场景/日常场景\n");
        prompt.append("• 【禁止】连续5章都在同一个地点（如都在宗门广场）\n\n");

        prompt.append("【角色配置变化】\n");
        prompt.append("避免每章都是相同角色组合：\n");
        prompt.append("• 有的章节：主角单独行动（展现独立性）\n");
        prompt.append("• 有的章节：主角+1个配角（深化双人关系）\n");
        prompt.append("• 有的章节：主角+团队（展现团队配合）\n");
        prompt.append("• 有的章节：配角视角（让配角有独立的故事线）\n");
        prompt.append("• 【禁止】连续6章都是主角+苏璃的固定CP组合\n");
        prompt.append("• 【禁止】某些配角连续10章不出现\n\n");

        prompt.append("【爽点分布与强度控制】\n");
        prompt.append("爽点密度控制是网文成功的关键，过密会导致读者疲劳：\n");
        // A batch of exactly 10 gets the 6–10 allocation but the full density tiers.
        if (chapterCount >= 10) {
            prompt.append("• 强爽点（打脸/逆袭/大突破）：每4-6章最多1个\n");
            prompt.append("• 中爽点（小胜利/获得宝物）：每2-3章最多1个\n");
            prompt.append("• 小爽点（机智应对/小进步）：可以每章都有\n");
            prompt.append("• 建议模式：小爽→铺垫→小爽→铺垫→中爽→铺垫→铺垫→强爽\n");
        } else if (chapterCount >= 5) {
            prompt.append("• 本批次建议：1-2个中等爽点，其他章节侧重铺垫\n");
            prompt.append("• 不要在前3章就安排强爽点\n");
        } else {
            prompt.append("• 本批次建议：最多1个爽点，不要开局就爽\n");
        }
        // These two bans are appended for every batch size, after whichever density branch ran.
        prompt.append("• 【禁止】连续3章都安排强爽点（如第6章打脸、第7章突破、第8章获宝）\n");
        prompt.append("• 【禁止】10章内安排5个以上的强爽点\n\n");

        // 按批次在全书中的位置追加阶段性要求
        if (positionRatio < 0.1) {
            prompt.append("【开篇期（前10%）特别要求】\n");
            prompt.append("⚠️ 这是建立读者代入感的关键期，不要急于求成：\n");
            prompt.append("• 前3章应该相对平缓，通过日常展现主角性格和世界观\n");
            prompt.append("• 避免第1章就大战斗或大机缘，太突兀\n");
            prompt.append("• 至少2-3章用于世界观建立和配角介绍\n");
            prompt.append("• 第一个爽点不要早于第4-5章\n");
            prompt.append("• 主角应该通过智慧而非境界取胜\n");
        } else if (positionRatio < 0.3) {
            prompt.append("【发展期（10-30%）特别要求】\n");
            prompt.append("• 开始可以有一些爽点，但不要过密\n");
            prompt.append("• 重点建立主角的朋友圈和敌人圈\n");
            prompt.append("• 至少30%的章节用于配角深化和关系建立\n");
            prompt.append("• 伏笔埋设多于回收\n");
        } else if (positionRatio > 0.7) {
            prompt.append("【后期（70%+）特别要求】\n");
            prompt.append("• 开始密集回收前期伏笔，不要留太多到最后\n");
            prompt.append("• 提升冲突强度和紧张感，但仍需要铺垫章节缓冲\n");
            prompt.append("• 减少新角色登场，聚焦已有角色的结局\n");
            prompt.append("• 情感线开始收束\n");
        }

        // 添加反面案例
        prompt.append("\n【反面案例：绝对不能这样分配】\n");
        prompt.append("❌ 错误示例1（全是高潮）：\n");
        prompt.append("第1章战斗→第2章突破→第3章战斗→第4章获宝→第5章战斗→第6章打脸\n");
        prompt.append("（连续6章都是高强度，读者会疲劳，且缺乏铺垫导致情节单薄）\n\n");

        prompt.append("❌ 错误示例2（节奏单一）：\n");
        prompt.append("每章都是：发现敌人→战斗→获胜→获得奖励的固定模式\n");
        prompt.append("（机械重复，缺乏变化和深度）\n\n");

        prompt.append("❌ 错误示例3（配角工具人）：\n");
        prompt.append("苏璃只在需要时出现，除了危机中被救没有自己的故事线\n");
        prompt.append("（配角缺乏深度和独立性）\n\n");

        prompt.append("✅ 正确示例：\n");
        prompt.append("第1章：宗门日常（铺垫）\n");
        prompt.append("第2章：配角关系建立（铺垫）\n");
        prompt.append("第3章：小型试炼（过渡）\n");
        prompt.append("第4章：智取宝物（小爽点）\n");
        prompt.append("第5章：修炼研究（铺垫）\n");
        prompt.append("第6章：势力冲突（过渡）\n");
        prompt.append("第7章：生死战斗（强爽点）\n");
        prompt.append("第8章：疗伤与反思（铺垫+情感）\n");
        prompt.append("第9章：计划复仇（过渡）\n");
        prompt.append("第10章：阶段性胜利（中爽点+新悬念）\n");
        prompt.append("（有节奏变化、有铺垫和高潮、有情感深度）\n\n");
    }

}
