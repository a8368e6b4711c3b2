/*
 * Passes NovelGenerationService progress, error and success calls unchanged to an
 * AiClient.TextStreamCallback. Unlike GenerationCallbackA, it hands a null success text on without
 * touching it.
 */
package app.ai;

import com.welvalia.generator.service.NovelGenerationService;

/**
 * 简单回调
 */
public final class GenerationCallbackB implements NovelGenerationService.GenerationCallback {

    /**
     * May be null, in which case every event is dropped.
     */
    public final AiClient.TextStreamCallback callback;

    public GenerationCallbackB(AiClient.TextStreamCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgress(String s) {
        if (callback != null) {
            callback.onChunk(s);
        }
    }

    @Override
    public void onError(String s) {
        if (callback != null) {
            callback.onError(s);
        }
    }

    @Override
    public void onSuccess(String s) {
        if (callback != null) {
            callback.onSuccess(s);
        }
    }
}
