/*
 * Created when the request itself fails. Each retry resends the parent's prompt, system text and
 * listener with the scheduler's count, and the final failure reaches that listener as an error.
 */
package com.welvalia.generator.service;

import app.ui2.RetryScheduler;

// 网络请求失败后的重试回调
public final class RetryErrorCallback implements RetryScheduler.RetryCallback {
    public final SseResponseCallback parent;

    public RetryErrorCallback(SseResponseCallback parent) {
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
