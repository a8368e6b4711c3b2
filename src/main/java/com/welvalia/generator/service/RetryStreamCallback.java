/*
 * Created when the server answers with a non-success HTTP status. Retries resend the stored
 * prompt, system text and listener with the given count, and exhaustion reports the final message
 * through onError.
 */
package com.welvalia.generator.service;

import app.ui2.RetryScheduler;

// HTTP 响应失败后的重试回调
public final class RetryStreamCallback implements RetryScheduler.RetryCallback {
    public final SseResponseCallback parent;

    public RetryStreamCallback(SseResponseCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void onRetry(int retryCount) {
        NovelGenerationService.sendChatRequest(parent.service, parent.promptText, parent.systemText, parent.listener, retryCount);
    }

    @Override
    public final void onFailure(String finalMessage) {
        parent.listener.onError(finalMessage);
    }
}
