/*
 * Wraps another generation callback and drops every event once the service's cancel flag is set.
 * Otherwise it clears the generating flag and releases the service's locks before passing an error
 * or success on, so the delegate runs with both already reset.
 */
package com.welvalia.generator.service;

// 中转回调：已取消时不再向下转发结果
public final class GuardedCallback implements NovelGenerationService.GenerationCallback {
    public final NovelGenerationService service;
    public final NovelGenerationService.GenerationCallback delegate;

    public GuardedCallback(NovelGenerationService service, NovelGenerationService.GenerationCallback delegate) {
        this.service = service;
        this.delegate = delegate;
    }

    @Override
    public final void onProgress(String text) {
        // 已取消时不转发进度
        if (service.cancelRequested.get()) {
            return;
        }
        // The flag is read per event, so a cancel between tokens cuts progress off mid-stream.
        delegate.onProgress(text);
    }

    @Override
    public final void onError(String error) {
        // 已取消时静默结束，不发送错误通知
        if (service.cancelRequested.get()) {
            service.finishGeneration();
            return;
        }
        service.generating.set(false);
        // 释放所有生成块锁
        service.releaseLocks();
        delegate.onError(error);
    }

    @Override
    public final void onSuccess(String content) {
        // 已取消时静默结束，不发送成功通知
        if (service.cancelRequested.get()) {
            service.finishGeneration();
            return;
        }
        service.generating.set(false);
        // 释放所有生成块锁
        service.releaseLocks();
        delegate.onSuccess(content);
    }
}
