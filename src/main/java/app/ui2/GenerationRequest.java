/*
 * Holds the inputs for a generation request: system context, user messages, knowledge chunks and a
 * token limit that defaults to 4000.
 */
package app.ui2;

import com.welvalia.generator.model.ContextInfo;

import java.util.ArrayList;

/**
 * 生成请求参数
 */
public final class GenerationRequest {

    public ContextInfo systemMessages = new ContextInfo();
    public ArrayList userMessages = new ArrayList();
    public ArrayList knowledgeChunks = new ArrayList();
    public int maxTokens = 4000;
}
