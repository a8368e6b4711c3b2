/*
 * Adapts NovelGenerationService events to an AiClient.TextStreamCallback. Each progress chunk,
 * error and final text is forwarded one to one, and all of them are dropped when the listener is
 * null.
 */
package app.ai;

import com.welvalia.generator.service.NovelGenerationService;

/**
 * 简单的流式文本回调
 */
public final class GenerationCallbackA implements NovelGenerationService.GenerationCallback {

    public final AiClient.TextStreamCallback listener;

    public GenerationCallbackA(AiClient.TextStreamCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(String s) {
        if (listener != null) {
            listener.onChunk(s);
        }
    }

    @Override
    public void onError(String s) {
        if (listener != null) {
            listener.onError(s);
        }
    }

    @Override
    public void onSuccess(String s) {
        // Dereferences the final text, so a null result throws here before the listener is
        // consulted, even when the listener is null.
        s.length();
        if (listener != null) {
            listener.onSuccess(s);
        }
    }
}
