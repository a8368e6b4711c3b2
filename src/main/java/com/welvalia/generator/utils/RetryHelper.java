/*
 * Drives a callback-based retry loop with exponential backoff, for requests whose outcome arrives
 * asynchronously. The caller starts with executeWithRetry, performs the request inside onAttempt,
 * and on failure reports back through onRequestFailed with the same attempt number. That method
 * classifies the error text, then either ends with onFinalFailure or schedules the next attempt on
 * the main looper. The helper keeps no per-request state; the attempt counter travels through
 * these calls, so one instance can serve several requests.
 */
package com.welvalia.generator.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 重试助手工具类
 * 提供智能重试机制，用于处理网络请求和API调用的重试逻辑
 * 支持指数退避、错误分类和可配置的重试策略
 */
public class RetryHelper {
    
    private static final String TAG = "RetryHelper";
    
    // 默认配置
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_INITIAL_DELAY = 1000; // 1秒
    private static final double DEFAULT_BACKOFF_MULTIPLIER = 2.0;
    
    private final int maxRetries;
    private final long initialDelay;
    private final double backoffMultiplier;
    /**
     * Bound to the main looper, so every retried onAttempt runs on the main thread, while the
     * first one runs on whichever thread called executeWithRetry.
     */
    private final Handler handler;
    
    /**
     * 重试回调接口
     */
    public interface RetryCallback {
        /**
         * Implementations start the request here and must call onRequestFailed with this number
         * when it fails; nothing else triggers a retry.
         */
        void onAttempt(int attemptNumber);
        void onFinalFailure(String finalError);
    }
    
    /**
     * 使用默认配置创建重试助手
     */
    public RetryHelper() {
        this(DEFAULT_MAX_RETRIES, DEFAULT_INITIAL_DELAY, DEFAULT_BACKOFF_MULTIPLIER);
    }
    
    /**
     * 使用自定义配置创建重试助手
     * 
     * @param maxRetries 最大重试次数
     * @param initialDelay 初始延迟毫秒数
     * @param backoffMultiplier 退避倍数
     */
    public RetryHelper(int maxRetries, long initialDelay, double backoffMultiplier) {
        this.maxRetries = maxRetries;
        this.initialDelay = initialDelay;
        this.backoffMultiplier = backoffMultiplier;
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 判断错误是否可重试
     * 
     * @param errorMessage 错误信息
     * @return 是否可重试
     */
    public static boolean isRetryableError(String errorMessage) {
        if (errorMessage == null || errorMessage.isEmpty()) {
            return false;
        }
        
        // Matching is by lowercase substring, so "Connection Reset" matches. The groups are
        // checked in order, so a message containing both "503" and "404" counts as retryable
        // because the server group comes first.
        String lowerError = errorMessage.toLowerCase();
        
        // 网络中断相关错误 - 立即重试
        if (lowerError.contains("connection abort") ||
            lowerError.contains("connection reset") ||
            lowerError.contains("connection timeout") ||
            lowerError.contains("socket timeout") ||
            lowerError.contains("read timeout") ||
            lowerError.contains("connect timeout") ||
            lowerError.contains("failed to connect") ||
            lowerError.contains("connection refused") ||
            lowerError.contains("network unreachable") ||
            lowerError.contains("broken pipe") ||
            lowerError.contains("eof")) {
            return true;
        }
        
        // 服务器错误 - 可重试
        if (lowerError.contains("http 5") || // 5xx 服务器错误
            lowerError.contains("500") ||
            lowerError.contains("502") ||
            lowerError.contains("503") ||
            lowerError.contains("504")) {
            return true;
        }
        
        // 限流错误 - 可重试
        if (lowerError.contains("429") ||
            lowerError.contains("too many requests")) {
            return true;
        }
        
        // 客户端错误 - 不可重试
        if (lowerError.contains("http 4") || // 4xx 客户端错误
            lowerError.contains("400") ||
            lowerError.contains("401") ||
            lowerError.contains("403") ||
            lowerError.contains("404")) {
            return false;
        }
        
        // 其他未知错误默认重试
        return true;
    }
    
    /**
     * 执行带重试的操作
     * 
     * @param callback 重试回调
     */
    public void executeWithRetry(RetryCallback callback) {
        executeAttempt(1, callback, null);
    }
    
    /**
     * 执行单次尝试
     */
    private void executeAttempt(int attemptNumber, RetryCallback callback, String lastError) {
        // Reached when the starting attempt already exceeds the limit, for example with maxRetries
        // 0. In that case onFinalFailure gets the default message, because no error text exists
        // yet.
        if (attemptNumber > maxRetries) {
            Log.e(TAG, "❌ 已达到最大重试次数 (" + maxRetries + ")，请求最终失败");
            callback.onFinalFailure(lastError != null ? lastError : "超过最大重试次数");
            return;
        }
        
        if (attemptNumber > 1) {
            Log.w(TAG, "🔄 第 " + attemptNumber + "/" + maxRetries + " 次重试...");
        }
        
        // 执行尝试
        callback.onAttempt(attemptNumber);
    }
    
    /**
     * 处理请求失败并决定是否重试
     * 
     * @param attemptNumber 当前尝试次数
     * @param errorMessage 错误信息
     * @param callback 回调接口
     */
    public void onRequestFailed(int attemptNumber, String errorMessage, RetryCallback callback) {
        if (!isRetryableError(errorMessage)) {
            Log.e(TAG, "❌ 错误不可重试: " + errorMessage);
            callback.onFinalFailure(errorMessage);
            return;
        }
        
        // maxRetries counts total attempts rather than retries after the first: with the default
        // of 3, the third failure ends here.
        if (attemptNumber >= maxRetries) {
            Log.e(TAG, "❌ 已达到最大重试次数，请求最终失败");
            callback.onFinalFailure(errorMessage);
            return;
        }
        
        // 计算延迟时间（指数退避）
        long delay = (long) (initialDelay * Math.pow(backoffMultiplier, attemptNumber - 1));
        
        // The delay computed above multiplies per failure. With the defaults, a failed attempt 1
        // waits 1000 ms and a failed attempt 2 waits 2000 ms; a multiplier of 1.0 gives a fixed
        // delay.
        Log.w(TAG, "⏰ " + delay + "ms 后进行第 " + (attemptNumber + 1) + " 次重试...");
        Log.w(TAG, "📋 错误原因: " + errorMessage);
        
        // 延迟后重试
        handler.postDelayed(() -> {
            // The failing message is carried forward so the limit guard in executeAttempt can
            // report it, and the handler holds the callback until the delay passes.
            executeAttempt(attemptNumber + 1, callback, errorMessage);
        }, delay);
    }
    
    /**
     * 获取重试配置信息
     * 
     * @return 配置描述
     */
    public String getConfigInfo() {
        // The %.1f conversion follows the default locale, so 2.0 can print as 2,0.
        return String.format("最大重试: %d次, 初始延迟: %dms, 退避倍数: %.1f", 
            maxRetries, initialDelay, backoffMultiplier);
    }
}
