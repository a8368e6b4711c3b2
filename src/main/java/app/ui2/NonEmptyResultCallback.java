/*
 * Sits in front of a TitleGenerator.TitleCallback and passes progress and retry events through
 * unchanged, but never lets an empty result count as a success.
 */
package app.ui2;

public final class NonEmptyResultCallback implements TitleGenerator.ResultCallback {
    public final TitleGenerator.TitleCallback handler;

    public NonEmptyResultCallback(TitleGenerator.TitleCallback resultReceiver) {
        this.handler = resultReceiver;
    }

    @Override
    public final void onProgress(String message) {
        this.handler.onProgress(message);
    }

    @Override
    public final void onRetry(String errorMessage) {
        this.handler.onRetry(errorMessage);
    }

    @Override
    public final void onSuccess(String content) {
        // A null or empty result is turned into a retry with a fixed message, so the handler's
        // onSuccess only ever receives non-empty text.
        if (content != null && !content.isEmpty()) {
            this.handler.onSuccess(content);
        } else {
            this.handler.onRetry("生成结果为空");
        }

    }
}
