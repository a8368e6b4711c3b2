/*
 * Forwards a service reply to a TitleCallback, passing progress and retry messages through
 * unchanged.
 */
package app.ui2;

/**
 * 桥接 ResultCallback 和 TitleCallback 的适配器
 * 将 AI 响应结果转换为 TitleCallback 回调
 */
public final class TitleResultAdapter implements TitleGenerator.ResultCallback {
        public final TitleGenerator.TitleCallback callback;

        public TitleResultAdapter(TitleGenerator.TitleCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onProgress(String message) {
            callback.onProgress(message);
        }

        @Override
        public void onSuccess(String response) {
            // A null or empty reply never reaches onSuccess; it becomes a retry with a fixed
            // message, so TitleCallback implementations can assume non-empty text.
            if (response != null && !response.isEmpty()) {
                callback.onSuccess(response);
            } else {
                callback.onRetry("生成结果为空");
            }
        }

        @Override
        public void onRetry(String error) {
            callback.onRetry(error);
        }
    }
