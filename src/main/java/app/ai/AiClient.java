package app.ai;

import com.welvalia.generator.service.NovelGenerationService;

/**
 * 编辑器 AI 工具的生成客户端：把提示词交给生成服务的 sendPrompt。
 */
public final class AiClient {

    /** Receives the streamed reply: each chunk, then the full text or an error. */
    public interface TextStreamCallback {
        void onChunk(String chunk);
        void onSuccess(String fullContent);
        void onError(String error);
    }

    public final NovelGenerationService service;
    public final AiClient api = this;
    public final AiClient openlistedAiInternalClient = this;

    public AiClient(NovelGenerationService service) {
        this.service = service;
    }

    public void generate(String prompt, NovelGenerationService.GenerationCallback callback) {
        service.sendPrompt(prompt, callback);
    }
}
