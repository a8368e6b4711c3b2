/*
 * Adapts the novel generation service's callback to a TitleGenerator.ResultCallback by forwarding
 * each event to the wrapped callback.
 */
package app.ui2;

import com.welvalia.generator.service.NovelGenerationService;

public final class GenerationServiceCallback implements NovelGenerationService.GenerationCallback {
    public final TitleGenerator.ResultCallback callback;

    public GenerationServiceCallback(TitleGenerator.ResultCallback generationCallback) {
        this.callback = generationCallback;
    }

    @Override
    public final void onProgress(String message) {
        this.callback.onProgress(message);
    }

    @Override
    public final void onError(String errorMessage) {
        // A generation error is passed on as a retry signal, so the wrapped callback never sees a
        // separate error event.
        this.callback.onRetry(errorMessage);
    }

    @Override
    public final void onSuccess(String content) {
        this.callback.onSuccess(content);
    }
}
