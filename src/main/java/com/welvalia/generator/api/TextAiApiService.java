/*
 * Turns a piece of novel text plus a chosen task type into a Chinese-language instruction prompt,
 * sends it to NovelGenerationService.sendPrompt, and passes the generation events back to the
 * caller. Each of the six public methods pairs with one private builder. The builder assembles the
 * prompt in a fixed order: a role line, a task header, type-specific instructions, the original
 * text under a labelled header, and an output rule telling the model to return only the rewritten
 * text. An inline adapter then maps progress, success and error onto TextProcessCallback, and each
 * relay tolerates a null callback. The only state is the two references set in the constructor,
 * and nothing changes them afterwards.
 */
package com.welvalia.generator.api;

import android.content.Context;
import android.util.Log;

import com.welvalia.generator.service.NovelGenerationService;

/**
 * 文本AI处理API服务
 * 提供文本扩写、润色等功能的API调用
 */
public class TextAiApiService {
    /**
     * All five public operations share one flow. Each builds a prompt, passes it to
     * sendPrompt and relays the three generation events to the caller's
     * TextProcessCallback. Results come back only through the callback, never as a return value.
     */
    private static final String TAG = "TextAiApiService";
    
    private Context context;
    /**
     * Every public operation dereferences this without a null check, so it must be non-null before
     * any of them is called.
     */
    private NovelGenerationService generationService;
    
    /**
     * The three events this adapter receives from NovelGenerationService.GenerationCallback.
     * onProgress gets the partial text from the generation service's progress event, not a
     * separate status message. A failure arrives as onFailure with the service's error string
     * unchanged.
     */
    public interface TextProcessCallback {
        void onSuccess(String result);
        void onFailure(String error);
        void onProgress(String status);
    }
    
    /**
     * Stores both references exactly as given with no validation, so a null generation service is
     * only discovered when the first operation is called.
     */
    public TextAiApiService(Context context, NovelGenerationService generationService) {
        this.context = context;
        this.generationService = generationService;
    }
    
    /**
     * 扩写文本到指定字数
     */
    public void expandText(String originalText, int targetWordCount, final TextProcessCallback callback) {
        // targetWordCount is not range-checked; buildExpandPrompt writes it into the prompt
        // literally, so 0 or a negative number reaches the model as written.
        Log.d(TAG, "开始扩写文本: 目标字数=" + targetWordCount);
        
        // 构建扩写提示词
        String prompt = buildExpandPrompt(originalText, targetWordCount);
        
        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            // Forwards each partial chunk unchanged. The null check means a caller may pass a null
            // callback and the generation still runs, with every event simply dropped.
            @Override
            public void onProgress(String partialText) {
                if (callback != null) {
                    callback.onProgress(partialText);
                }
            }
            
            @Override
            public void onSuccess(String result) {
                // The logged figure is String.length(), which counts UTF-16 code units rather than
                // words. For ordinary Chinese text that is one per character, so it can be
                // compared roughly with targetWordCount.
                Log.d(TAG, "扩写成功，字数: " + result.length());
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            
            // The generation service's onError is renamed to the caller's onFailure here. The same
            // mapping is repeated in every operation below.
            @Override
            public void onError(String error) {
                Log.e(TAG, "扩写失败: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
    
    /**
     * 润色文本
     */
    public void polishText(String originalText, String polishType, final TextProcessCallback callback) {
        // polishType picks one instruction block in buildPolishPrompt; the recognised keys are
        // language_optimize, detail_enrich, dialogue_optimize, emotion_enhance and rhythm_adjust.
        Log.d(TAG, "开始润色文本: 类型=" + polishType);
        
        // 构建润色提示词
        String prompt = buildPolishPrompt(originalText, polishType);
        
        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            @Override
            public void onProgress(String partialText) {
                if (callback != null) {
                    callback.onProgress(partialText);
                }
            }
            
            @Override
            public void onSuccess(String result) {
                // Unlike the expand success log, this one records no length; the result is passed
                // through untouched.
                Log.d(TAG, "润色成功");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "润色失败: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
    
    /**
     * 优化故事
     */
    public void optimizeStory(String originalText, String optimizeType, final TextProcessCallback callback) {
        // optimizeType is matched in buildStoryOptimizePrompt against plot_organize,
        // character_develop, conflict_enhance, foreshadow_add and climax_optimize.
        Log.d(TAG, "开始优化故事: 类型=" + optimizeType);
        
        // 构建优化提示词
        String prompt = buildStoryOptimizePrompt(originalText, optimizeType);
        
        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            @Override
            public void onProgress(String partialText) {
                if (callback != null) {
                    callback.onProgress(partialText);
                }
            }
            
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "故事优化成功");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "故事优化失败: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
    
    /**
     * 优化设定
     */
    public void optimizeSetting(String originalText, String optimizeType, final TextProcessCallback callback) {
        // optimizeType is matched in buildSettingOptimizePrompt against eight keys, from
        // professional_polish through enrich_background.
        Log.d(TAG, "开始优化设定: 类型=" + optimizeType);
        
        // 构建优化提示词
        String prompt = buildSettingOptimizePrompt(originalText, optimizeType);
        
        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            @Override
            public void onProgress(String partialText) {
                if (callback != null) {
                    callback.onProgress(partialText);
                }
            }
            
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "设定优化成功");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "设定优化失败: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
    
    /**
     * 优化大纲
     */
    public void optimizeOutline(String originalText, String optimizeType, final TextProcessCallback callback) {
        // optimizeType is matched in buildOutlineOptimizePrompt against eight keys. Some of these,
        // such as optimize_structure and add_details, share names with setting keys but select
        // outline-specific wording.
        Log.d(TAG, "开始优化大纲: 类型=" + optimizeType);
        
        // 构建优化提示词
        String prompt = buildOutlineOptimizePrompt(originalText, optimizeType);
        
        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            @Override
            public void onProgress(String partialText) {
                if (callback != null) {
                    callback.onProgress(partialText);
                }
            }
            
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "大纲优化成功");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "大纲优化失败: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
    
    /**
     * 优化内容
     */
    public void optimizeContent(String originalText, String optimizeType, final TextProcessCallback callback) {
        // optimizeType is matched in buildContentOptimizePrompt against ten keys, from
        // continue_plot through enhance_conflict.
        Log.d(TAG, "开始优化内容: 类型=" + optimizeType);
        
        // 构建优化提示词
        String prompt = buildContentOptimizePrompt(originalText, optimizeType);
        
        // 调用生成服务
        generationService.sendPrompt(prompt, new NovelGenerationService.GenerationCallback() {
            @Override
            public void onProgress(String partialText) {
                if (callback != null) {
                    callback.onProgress(partialText);
                }
            }
            
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "内容优化成功");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "内容优化失败: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
    
    /**
     * 构建扩写提示词
     */
    private String buildExpandPrompt(String originalText, int targetWordCount) {
        // Builds the prompt in one pass with no branching. For example, with targetWordCount 2000
        // the target appears twice, as "约 2000 字" in the task line and again in requirement 6,
        // before the original text and the output rule.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("你是一位专业的小说写作助手，擅长扩写文本内容。\n\n");
        prompt.append("=== 任务要求 ===\n");
        prompt.append("请将以下文本扩写到约 ").append(targetWordCount).append(" 字。\n\n");
        
        prompt.append("=== 扩写要求 ===\n");
        prompt.append("1. 保持原文的核心内容和主旨不变\n");
        prompt.append("2. 增加细节描写，使内容更加生动丰富\n");
        prompt.append("3. 扩展情节发展，增加合理的过渡和铺垫\n");
        prompt.append("4. 丰富人物刻画和环境描写\n");
        prompt.append("5. 保持文风一致，语言流畅自然\n");
        prompt.append("6. 目标字数：约 ").append(targetWordCount).append(" 字\n\n");
        
        prompt.append("=== 原始文本 ===\n");
        // Inserted verbatim with no escaping or trimming. A null originalText is appended by
        // StringBuilder as the four letters "null", so the model would receive that word as the
        // text.
        prompt.append(originalText).append("\n\n");
        
        prompt.append("=== 输出要求 ===\n");
        prompt.append("直接输出扩写后的完整文本，不要添加任何说明或标注。\n\n");
        prompt.append("请开始扩写：\n");
        
        return prompt.toString();
    }
    
    /**
     * 构建润色提示词
     */
    private String buildPolishPrompt(String originalText, String polishType) {
        // Follows the same section layout as the expand builder. The requirement block comes from
        // polishType instead of a word count, and the role line describes an editor.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("你是一位专业的文字编辑，擅长润色和优化文本。\n\n");
        prompt.append("=== 任务要求 ===\n");
        
        // A switch on a String throws NullPointerException when polishType is null. An
        // unrecognised key matches no case and appends nothing, so the prompt goes straight from
        // the task header to the original text with no instructions.
        switch (polishType) {
            case "language_optimize":
                prompt.append("请对以下文本进行语言优化，要求：\n");
                prompt.append("1. 优化语句通顺度，使表达更加流畅\n");
                prompt.append("2. 修正语法错误和不当用词\n");
                prompt.append("3. 消除重复和冗余表达\n");
                prompt.append("4. 提升整体文字质量\n");
                break;
            case "detail_enrich":
                prompt.append("请丰富以下文本的细节描写，要求：\n");
                prompt.append("1. 添加更多具体的细节描写\n");
                prompt.append("2. 丰富场景和环境描写\n");
                prompt.append("3. 增加人物动作和神态细节\n");
                prompt.append("4. 使画面感更强，更加生动\n");
                break;
            case "dialogue_optimize":
                prompt.append("请优化以下文本中的人物对话，要求：\n");
                prompt.append("1. 使对话更加自然真实\n");
                prompt.append("2. 符合人物性格特点\n");
                prompt.append("3. 增强对话的表现力\n");
                prompt.append("4. 优化对话标签和动作描写\n");
                break;
            case "emotion_enhance":
                prompt.append("请增强以下文本的情感表达，要求：\n");
                prompt.append("1. 强化情感渲染，使文字更有感染力\n");
                prompt.append("2. 丰富情绪描写，让读者更有代入感\n");
                prompt.append("3. 增加细腻的心理活动描写\n");
                prompt.append("4. 保持情感真实自然\n");
                break;
            case "rhythm_adjust":
                prompt.append("请调整以下文本的叙事节奏，要求：\n");
                prompt.append("1. 优化段落长短，使节奏更加合理\n");
                prompt.append("2. 调整叙述速度，张弛有度\n");
                prompt.append("3. 改善情节推进的流畅性\n");
                prompt.append("4. 使阅读体验更加舒适\n");
                break;
        }
        // The leading newline puts a blank line before this header in both paths. After a matched
        // case it follows the last requirement's own newline; when no case matched it follows the
        // task header directly.
        prompt.append("\n=== 原始文本 ===\n");
        prompt.append(originalText).append("\n\n");
        
        prompt.append("=== 输出要求 ===\n");
        prompt.append("直接输出润色后的完整文本，不要添加任何说明或标注。\n\n");
        prompt.append("请开始润色：\n");
        
        return prompt.toString();
    }
    
    /**
     * 构建故事优化提示词
     */
    private String buildStoryOptimizePrompt(String originalText, String optimizeType) {
        // Same layout as the polish builder, with a story-editor role line and plot-oriented
        // instruction blocks.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("你是一位专业的小说编辑，擅长优化故事情节和结构。\n\n");
        prompt.append("=== 任务要求 ===\n");
        
        // Null optimizeType throws from the String switch; an unknown key leaves the task section
        // empty, as in the polish builder.
        switch (optimizeType) {
            case "plot_organize":
                prompt.append("请整理以下文本的故事情节，要求：\n");
                prompt.append("1. 梳理情节逻辑，使故事线更加清晰\n");
                prompt.append("2. 优化事件顺序和因果关系\n");
                prompt.append("3. 消除情节矛盾和不合理之处\n");
                prompt.append("4. 使故事发展更加自然流畅\n");
                break;
            case "character_develop":
                prompt.append("请深化以下文本的人物塑造，要求：\n");
                prompt.append("1. 丰富人物性格特点，使角色更立体\n");
                prompt.append("2. 增加人物内心活动和动机描写\n");
                prompt.append("3. 强化人物行为的合理性\n");
                prompt.append("4. 使人物形象更加鲜明生动\n");
                break;
            case "conflict_enhance":
                prompt.append("请增强以下文本的故事冲突，要求：\n");
                prompt.append("1. 强化主要矛盾冲突\n");
                prompt.append("2. 增加情节张力和戏剧性\n");
                prompt.append("3. 设置更多悬念和转折\n");
                prompt.append("4. 提升故事的可读性和吸引力\n");
                break;
            case "foreshadow_add":
                prompt.append("请为以下文本添加伏笔和铺垫，要求：\n");
                prompt.append("1. 巧妙设置伏笔，为后续情节做铺垫\n");
                prompt.append("2. 增加细节暗示和线索\n");
                prompt.append("3. 使故事更有深度和层次\n");
                prompt.append("4. 伏笔要自然不突兀\n");
                break;
            case "climax_optimize":
                prompt.append("请优化以下文本的高潮部分，要求：\n");
                prompt.append("1. 强化高潮的冲击力和震撼感\n");
                prompt.append("2. 增加紧张刺激的氛围营造\n");
                prompt.append("3. 优化情节推进的节奏\n");
                prompt.append("4. 使高潮更加精彩难忘\n");
                break;
        }
        
        // The output rule that follows asks for the full optimised text only. Callers receive
        // whatever the model returns, since nothing here checks that the rule was obeyed.
        prompt.append("\n=== 原始文本 ===\n");
        prompt.append(originalText).append("\n\n");
        
        prompt.append("=== 输出要求 ===\n");
        prompt.append("直接输出优化后的完整文本，不要添加任何说明或标注。\n\n");
        prompt.append("请开始优化：\n");
        
        return prompt.toString();
    }
    
    /**
     * 构建设定优化提示词
     */
    private String buildSettingOptimizePrompt(String originalText, String optimizeType) {
        // Uses a world-building designer role line and labels the input section 原始设定 rather than
        // 原始文本. The output rule names setting text specifically.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("你是一位专业的小说世界观设计师，擅长优化和完善设定内容。\n\n");
        prompt.append("=== 任务要求 ===\n");
        
        // Keys are compared with exact, case-sensitive String equality, so a differently cased key
        // falls through to the empty-instructions path.
        switch (optimizeType) {
            case "professional_polish":
                prompt.append("请对以下设定进行专业润色，要求：\n");
                prompt.append("1. 让描述更加清晰专业\n");
                prompt.append("2. 优化表达方式和用词\n");
                prompt.append("3. 提升设定的整体质量\n");
                prompt.append("4. 使设定更具专业性和说服力\n");
                break;
            case "expand_setting":
                prompt.append("请扩充以下设定内容，要求：\n");
                prompt.append("1. 将简单想法扩展成完整丰富的设定\n");
                prompt.append("2. 添加更多层次和深度\n");
                prompt.append("3. 使设定更加完善和系统化\n");
                prompt.append("4. 保持设定的内部一致性\n");
                break;
            case "add_details":
                prompt.append("请为以下设定添加更多细节，要求：\n");
                prompt.append("1. 添加具体的细节和独特元素\n");
                prompt.append("2. 丰富设定的特色和亮点\n");
                prompt.append("3. 使设定更加立体和真实\n");
                prompt.append("4. 增加可读性和吸引力\n");
                break;
            case "check_logic":
                prompt.append("请检查并优化以下设定的逻辑性，要求：\n");
                prompt.append("1. 检查设定的合理性和一致性\n");
                prompt.append("2. 修正逻辑矛盾和不合理之处\n");
                prompt.append("3. 确保设定内部逻辑自洽\n");
                prompt.append("4. 使设定更加严谨可信\n");
                break;
            case "optimize_structure":
                prompt.append("请优化以下设定的呈现结构，要求：\n");
                prompt.append("1. 重新组织内容的呈现顺序\n");
                prompt.append("2. 优化段落结构和层次\n");
                prompt.append("3. 使设定更易读易理解\n");
                prompt.append("4. 提升整体的阅读体验\n");
                break;
            case "related_supplement":
                prompt.append("请为以下设定生成相关补充内容，要求：\n");
                prompt.append("1. 基于现有设定生成关联内容\n");
                prompt.append("2. 补充相关的背景信息\n");
                prompt.append("3. 扩展设定的广度和深度\n");
                prompt.append("4. 保持与原设定的一致性\n");
                break;
            // The remove_duplicate block also asks for more varied expression, not only deletion,
            // so its output may be reworded rather than just shortened.
            case "remove_duplicate":
                prompt.append("请去除以下设定中的重复内容，要求：\n");
                prompt.append("1. 检测并消除重复描述\n");
                prompt.append("2. 增加内容的多样性和丰富度\n");
                prompt.append("3. 用不同角度和表达方式呈现内容\n");
                prompt.append("4. 保持设定的完整性\n");
                break;
            case "enrich_background":
                prompt.append("请为以下设定丰富背景信息，要求：\n");
                prompt.append("1. 添加历史文化背景\n");
                prompt.append("2. 扩展世界观的深度\n");
                prompt.append("3. 增加设定的厚重感\n");
                prompt.append("4. 使设定更有底蕴和说服力\n");
                break;
        }
        
        // The section label differs per builder (setting, outline, content), but the blank-line
        // spacing around it is identical across all five switch-based builders.
        prompt.append("\n=== 原始设定 ===\n");
        prompt.append(originalText).append("\n\n");
        
        prompt.append("=== 输出要求 ===\n");
        prompt.append("直接输出优化后的完整设定文本，不要添加任何说明或标注。\n\n");
        prompt.append("请开始优化：\n");
        
        return prompt.toString();
    }
    
    /**
     * 构建大纲优化提示词
     */
    private String buildOutlineOptimizePrompt(String originalText, String optimizeType) {
        // Outline builder: outline-designer role, eight instruction blocks, and an input section
        // labelled 原始大纲.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("你是一位专业的小说大纲设计师，擅长优化故事结构和情节。\n\n");
        prompt.append("=== 任务要求 ===\n");
        
        // Keys are interpreted per builder only. optimize_structure here asks to break formulaic
        // story structure, while the same key in the setting builder asks to reorder how the
        // setting is presented.
        switch (optimizeType) {
            case "optimize_structure":
                prompt.append("请优化以下大纲的结构设计，要求：\n");
                prompt.append("1. 打破机械化和套路化结构\n");
                prompt.append("2. 调整叙事节奏和情节分布\n");
                prompt.append("3. 优化高潮和转折点的安排\n");
                prompt.append("4. 使结构更加独特和吸引人\n");
                break;
            case "expand_outline":
                prompt.append("请扩展以下大纲内容，要求：\n");
                prompt.append("1. 将简要要点扩展成详细情节描述\n");
                prompt.append("2. 添加更多情节细节和发展过程\n");
                prompt.append("3. 丰富场景和事件描述\n");
                prompt.append("4. 使大纲更加完整和可操作\n");
                break;
            case "check_conflict":
                prompt.append("请检查以下大纲的情节冲突，要求：\n");
                prompt.append("1. 查找情节矛盾和不合理之处\n");
                prompt.append("2. 修正逻辑问题和时间线错误\n");
                prompt.append("3. 确保情节发展的合理性\n");
                prompt.append("4. 使大纲更加严谨可信\n");
                break;
            case "add_details":
                prompt.append("请为以下大纲添加更多细节，要求：\n");
                prompt.append("1. 添加场景、氛围等环境细节\n");
                prompt.append("2. 丰富人物情感和心理描述\n");
                prompt.append("3. 增加具体的动作和事件细节\n");
                prompt.append("4. 使大纲更加生动具体\n");
                break;
            case "optimize_dialogue":
                prompt.append("请优化以下大纲中的对话设计，要求：\n");
                prompt.append("1. 设计更细腻真实的人物对话\n");
                prompt.append("2. 让对话符合人物性格和处境\n");
                prompt.append("3. 通过对话推动情节和展现人物\n");
                prompt.append("4. 增加对话的层次和深度\n");
                break;
            case "enrich_character":
                prompt.append("请丰富以下大纲中的人物刻画，要求：\n");
                prompt.append("1. 深化人物性格特点和动机\n");
                prompt.append("2. 添加人物成长和变化轨迹\n");
                prompt.append("3. 丰富人物关系和互动\n");
                prompt.append("4. 使人物形象更加立体饱满\n");
                break;
            case "add_twist":
                prompt.append("请为以下大纲添加转折和意外，要求：\n");
                prompt.append("1. 设置合理的情节转折点\n");
                prompt.append("2. 添加出人意料的发展\n");
                prompt.append("3. 增加故事的戏剧性和吸引力\n");
                prompt.append("4. 保持转折的合理性和可信度\n");
                break;
            case "enhance_coherence":
                prompt.append("请增强以下大纲的连贯性，要求：\n");
                prompt.append("1. 改善情节之间的衔接\n");
                prompt.append("2. 添加必要的过渡和铺垫\n");
                prompt.append("3. 使故事发展更加流畅自然\n");
                prompt.append("4. 消除情节跳跃和生硬转折\n");
                break;
        }
        
        // As in the other builders, the original outline is appended after the instructions so the
        // requirements are read before the material they apply to.
        prompt.append("\n=== 原始大纲 ===\n");
        prompt.append(originalText).append("\n\n");
        
        prompt.append("=== 输出要求 ===\n");
        prompt.append("直接输出优化后的完整大纲文本，不要添加任何说明或标注。\n\n");
        prompt.append("请开始优化：\n");
        
        return prompt.toString();
    }
    
    /**
     * 构建内容优化提示词
     */
    private String buildContentOptimizePrompt(String originalText, String optimizeType) {
        // Content builder: novelist role, the largest switch (ten cases), and an input section
        // labelled 原始内容.
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("你是一位专业的小说作家，擅长优化正文内容。\n\n");
        prompt.append("=== 任务要求 ===\n");
        
        // continue_plot asks the model to carry the story forward rather than rewrite it, so for
        // this key the returned text may be a continuation instead of a revised copy of
        // originalText.
        switch (optimizeType) {
            case "continue_plot":
                prompt.append("请帮助推进以下内容的情节发展，要求：\n");
                prompt.append("1. 基于现有内容继续写下去\n");
                prompt.append("2. 保持情节的连贯性和合理性\n");
                prompt.append("3. 推动剧情向前发展\n");
                prompt.append("4. 保持人物性格和文风一致\n");
                break;
            // expand_text here gives no word target, unlike expandText, which passes an explicit
            // count through buildExpandPrompt.
            case "expand_text":
                prompt.append("请扩写以下正文内容，要求：\n");
                prompt.append("1. 将简短内容扩充成完整段落\n");
                prompt.append("2. 保持原有情节和人物不变\n");
                prompt.append("3. 添加细节描写和过渡\n");
                prompt.append("4. 使内容更加丰富饱满\n");
                break;
            case "deepen_character":
                prompt.append("请深化以下内容的人物刻画，要求：\n");
                prompt.append("1. 丰富人物的心理活动描写\n");
                prompt.append("2. 增加人物动作和神态细节\n");
                prompt.append("3. 展现人物性格和情感变化\n");
                prompt.append("4. 使人物形象更加立体真实\n");
                break;
            case "enhance_scene":
                prompt.append("请增强以下内容的场景描写，要求：\n");
                prompt.append("1. 丰富环境和氛围的描写\n");
                prompt.append("2. 添加视觉、听觉等感官细节\n");
                prompt.append("3. 使场景更加立体生动\n");
                prompt.append("4. 营造符合情节的氛围感\n");
                break;
            case "add_details":
                prompt.append("请为以下内容补充细节，要求：\n");
                prompt.append("1. 添加合理真实的细节描写\n");
                prompt.append("2. 丰富场景、人物、动作等细节\n");
                prompt.append("3. 使内容更加具体生动\n");
                prompt.append("4. 增强画面感和代入感\n");
                break;
            case "optimize_pace":
                prompt.append("请优化以下内容的叙事节奏，要求：\n");
                prompt.append("1. 调整叙述的快慢节奏\n");
                prompt.append("2. 该快则快，该慢则慢\n");
                prompt.append("3. 优化段落长短和节奏变化\n");
                prompt.append("4. 使阅读体验更加流畅\n");
                break;
            case "polish_writing":
                prompt.append("请润色以下内容的文笔，要求：\n");
                prompt.append("1. 优化语言表达和用词\n");
                prompt.append("2. 提升文字的美感和质感\n");
                prompt.append("3. 消除重复和冗余表达\n");
                prompt.append("4. 使整体文字质量更高\n");
                break;
            case "refine_dialogue":
                prompt.append("请优化以下内容的对话部分，要求：\n");
                prompt.append("1. 让对话更加真实自然\n");
                prompt.append("2. 增加对话的层次和潜台词\n");
                prompt.append("3. 通过对话展现人物性格\n");
                prompt.append("4. 优化对话节奏和表现力\n");
                break;
            case "deepen_emotion":
                prompt.append("请深化以下内容的情感表达，要求：\n");
                prompt.append("1. 深入刻画人物的内心活动\n");
                prompt.append("2. 增强情感的表现力和感染力\n");
                prompt.append("3. 通过细节展现情感变化\n");
                prompt.append("4. 使情感描写更加真实动人\n");
                break;
            case "enhance_conflict":
                prompt.append("请增强以下内容的冲突张力，要求：\n");
                prompt.append("1. 强化情节的冲突和对抗\n");
                prompt.append("2. 增加戏剧性和紧张感\n");
                prompt.append("3. 设置更多矛盾和转折\n");
                prompt.append("4. 提升内容的吸引力\n");
                break;
        }
        
        // The closing steps match the other builders: original content, a one-line output rule,
        // then a start cue ending in a newline.
        prompt.append("\n=== 原始内容 ===\n");
        prompt.append(originalText).append("\n\n");
        
        prompt.append("=== 输出要求 ===\n");
        // The rule asks for the complete body text with no notes, so callers can show onSuccess
        // results directly as replacement content if the model complies.
        prompt.append("直接输出优化后的完整正文内容，不要添加任何说明或标注。\n\n");
        prompt.append("请开始优化：\n");
        
        return prompt.toString();
    }
}
