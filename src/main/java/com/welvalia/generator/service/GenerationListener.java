/*
 * Receives the events of one novel-setting generation and mirrors them into the owning service's
 * shared state: the running count in currentChapterChars, the foreground notification and the
 * generating flag. Tokens stop being counted once the service's cancel flag is set. A task is
 * posted to the service's main handler only when a state listener is registered, carrying the
 * token, the error text or the final content.
 */
package com.welvalia.generator.service;

import app.backup.BackupIo;

import app.generator.callback.CallbackTask;

import app.tasks2.TaskRunnable;

// 小说设定生成回调：更新通知并把结果转发给界面
public final class GenerationListener implements NovelGenerationService.GenerationCallback {
    public final NovelGenerationService service;
    public final StringBuilder cleanText;
    public final StringBuilder rawText;

    public GenerationListener(NovelGenerationService service) {
        this.service = service;
        this.cleanText = new StringBuilder();
        this.rawText = new StringBuilder();
    }

    @Override
    public void onProgress(String token) {
        if (service.cancelRequested.get()) {
            return;
        }
        // Neither builder is ever cleared here, so one instance accumulates every token it
        // receives.
        rawText.append(token);
        if (!token.isEmpty()) {
            cleanText.append(token);
        }
        // Recounted from the whole accumulated text on every token and written into the service's
        // shared field, which the notification line then shows.
        service.currentChapterChars = BackupIo.countWords(cleanText.toString());
        service.updateNotification("正在生成小说设定",
                new StringBuilder("已生成 ").append(service.currentChapterChars).append(" 字").toString(), false);
        if (service.stateListener != null && !token.isEmpty()) {
            service.mainHandler.post(new TaskRunnable(this, 16, token));
        }
    }

    @Override
    public void onError(String error) {
        service.generating.set(false);
        // The notification and message shown on error are fixed texts; the error string itself
        // goes only into the posted task.
        service.updateNotification("小说生成服务", "等待生成任务...", true);
        NovelGenerationService.showMessageNotification(service, "❌ 小说设定生成失败","生成出错,请重试");
        if (service.stateListener != null) {
            service.mainHandler.post(new CallbackTask(this, error, 1));
        }
    }

    @Override
    public void onSuccess(String content) {
        // A success that arrives after cancellation goes to finishGeneration instead, with no
        // completion message.
        if (service.cancelRequested.get()) {
            service.finishGeneration();
            return;
        }
        service.generating.set(false);
        service.updateNotification("小说生成服务", "等待生成任务...", true);
        NovelGenerationService.showMessageNotification(service, "小说设定生成完成",
                new StringBuilder("小说基础设定生成完成并已保存！\n共 ").append(BackupIo.countWords(content)).append(" 字").toString());
        if (service.stateListener != null) {
            service.mainHandler.post(new CallbackTask(this, content, 0));
        }
    }
}
