/*
 * Passes every GenerationCallback event straight to the wrapped listener with its argument
 * unchanged; the listener must be non-null, because each method calls it without a check.
 */
package app.ui2;

import com.welvalia.generator.service.NovelGenerationService;

public final class GenerationForwarder implements NovelGenerationService.GenerationCallback {
    public final NovelGenerationService.GenerationCallback listener;

    public GenerationForwarder(NovelGenerationService.GenerationCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(String message) {
        listener.onProgress(message);
    }

    @Override
    public void onError(String error) {
        listener.onError(error);
    }

    @Override
    public void onSuccess(String result) {
        listener.onSuccess(result);
    }
}
