/*
 * Handles the response to one streaming chat request and turns its server-sent-event lines into
 * listener calls. A non-success status or a transport failure goes to the chat client's retry
 * scheduler under this request's id, unless the service's cancel flag is set. On success, each
 * data line is parsed as a chunk whose text passes through a per-response think-tag filter, is
 * accumulated and is forwarded as progress. The end marker or a finish_reason flushes the filter,
 * records usage and reports the trimmed full text once. Exceptions escaping the per-line handling,
 * such as read errors, become one onError.
 */
package com.welvalia.generator.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

// 流式响应回调：逐行解析 SSE 数据并回传生成内容
public final class SseResponseCallback implements Callback {
    public final NovelGenerationService service;
    /**
     * Baseline for System.nanoTime() differences on both the success and failure paths.
     */
    public final long startTimeNanos;
    /**
     * Passed to scheduleRetry on both failure paths.
     */
    public final int requestId;
    /**
     * Kept with systemText so a retry can resend the identical request.
     */
    public final String promptText;
    public final String systemText;
    public final NovelGenerationService.GenerationCallback listener;

    public SseResponseCallback(NovelGenerationService service, long startTimeNanos,
                               int requestId, String promptText, String systemText,
                               NovelGenerationService.GenerationCallback listener) {
        this.service = service;
        this.startTimeNanos = startTimeNanos;
        this.requestId = requestId;
        this.promptText = promptText;
        this.systemText = systemText;
        this.listener = listener;
    }

    @Override
    public final void onResponse(Call call, Response response) {
        int code = response.code();
        if (!response.isSuccessful()) {
            // 已取消时不触发重试
            if (service.cancelRequested.get()) {
                // Closing releases the response; the listener hears nothing for a cancelled run.
                response.close();
                return;
            }
            String error = "请求失败: " + "HTTP " + code;
            // Closed before the retry is scheduled; the error text carries only the status, e.g.
            // "请求失败: HTTP 503".
            response.close();
            service.chatClient.scheduleRetry(requestId, new RetryStreamCallback(this), error);
            return;
        }
        StringBuilder fullContent = new StringBuilder();
        // New filter per response, so its state never carries over between attempts; text left in
        // its pending buffer is released only by flushPending at the end of the stream.
        NovelGenerationService.ThinkTagFilter thinkFilter = new NovelGenerationService.ThinkTagFilter();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
            String line;
            // If the body ends without "[DONE]" or a finish_reason, the loop simply exits and no
            // listener method is called.
            while ((line = reader.readLine()) != null) {
                // 已取消时停止读取
                if (service.cancelRequested.get()) {
                    // Leaving the try closes the reader; no success or error is reported after
                    // cancellation.
                    return;
                }
                String trimmedLine = line.trim();
                // Blank lines and other SSE fields such as "event:" are skipped; only data
                // payloads are processed.
                if (!trimmedLine.startsWith("data:")) {
                    continue;
                }
                // substring(5) drops the five characters of "data:", so "data: {...}" yields
                // "{...}" after the trim.
                String json = trimmedLine.substring(5).trim();
                if (json.isEmpty()) {
                    continue;
                }
                // "[DONE]" and a finish_reason that is not JSON null end the stream the same way.
                // Whichever comes first returns, so onSuccess fires once.
                if ("[DONE]".equals(json)) {
                    // 输出过滤器中残留的内容
                    String flushed = "";
                    if (thinkFilter.pending.length() > 0) {
                        StringBuilder flushBuf = new StringBuilder();
                        thinkFilter.flushPending(flushBuf);
                        flushed = flushBuf.toString();
                    }
                    if (!flushed.isEmpty()) {
                        fullContent.append(flushed);
                        listener.onProgress(flushed);
                    }
                    long elapsed = System.nanoTime() - startTimeNanos;
                    long elapsedMs = elapsed / 1000000L;
                    // Trimmed only here, so leading or trailing whitespace already sent as
                    // progress may differ from the final content.
                    String content = fullContent.toString().trim();
                    // Usage is recorded before onSuccess, from the same trimmed text the listener
                    // receives.
                    NovelGenerationService.recordWordUsage(service, content);
                    listener.onSuccess(content);
                    
                    double seconds = elapsed / 1000000000.0;
                    int wordCount = content.length() > 0 ? content.length() : 1;
                    double speed = wordCount / seconds;
                    
                    String.format("%.2f", Double.valueOf(speed));

                    return;
                }
                boolean finished = false;
                // Parse and cast failures for a single line are swallowed, so one malformed chunk
                // is skipped without ending the stream.
                try {
    // The cast assumes a JSON object; any other payload, such as an array, throws into the catch
    // below and the line is dropped.
    JsonObject root = (JsonObject) service.requestFactory.parse(json);
    if (root.has("choices")) {
        JsonArray choices = (JsonArray) root.get("choices");
        // Only the first choice is read; any others are ignored.
        if (choices.size() > 0) {
            JsonElement choiceElement = choices.get(0);
            JsonObject choice = choiceElement.getAsJsonObject();
            if (choice.has("delta")) {
                JsonObject delta = (JsonObject) choice.get("delta");
                String content = null;
                // 优先 content 字段
                if (delta.has("content") && !(delta.get("content") instanceof JsonNull)) {
                    content = delta.get("content").getAsString();
                } else if (delta.has("reasoning_content") && !(delta.get("reasoning_content") instanceof JsonNull)) {
                    content = delta.get("reasoning_content").getAsString();
                } else if (delta.has("thinking") && !(delta.get("thinking") instanceof JsonNull)) {
                    content = delta.get("thinking").getAsString();
                }
                // Empty deltas are skipped, and when the filter returns an empty string no
                // progress is sent for that chunk.
                if (content != null && !content.isEmpty()) {
                    String filtered = thinkFilter.filter(content);
                    if (!filtered.isEmpty()) {
                        fullContent.append(filtered);
                        listener.onProgress(filtered);
                    }
                }
            }
            if (choice.has("finish_reason")) {
                JsonElement finishReason = choice.get("finish_reason");
                // The stream ends after the per-line catch, so an exception thrown by onSuccess is
                // not swallowed there and a later "[DONE]" cannot report success twice.
                finished = !(finishReason instanceof JsonNull);
            }
        }
    }
} catch (Exception e) {
    // 忽略解析异常
                }
                // Same end sequence as the "[DONE]" branch: flush the filter, record usage, report
                // success once, return.
                if (finished) {
                    // 结束流
                    String flushed = "";
                    if (thinkFilter.pending.length() > 0) {
                        StringBuilder flushBuf = new StringBuilder();
                        thinkFilter.flushPending(flushBuf);
                        flushed = flushBuf.toString();
                    }
                    if (!flushed.isEmpty()) {
                        fullContent.append(flushed);
                        listener.onProgress(flushed);
                    }
                    long elapsed = System.nanoTime() - startTimeNanos;
                    long elapsedMs = elapsed / 1000000L;
                    String content = fullContent.toString().trim();
                    NovelGenerationService.recordWordUsage(service, content);
                    listener.onSuccess(content);
                    
                    double seconds = elapsed / 1000000000.0;
                    int wordCount = content.length() > 0 ? content.length() : 1;
                    double speed = wordCount / seconds;
                    
                    String.format("%.2f", Double.valueOf(speed));

                    return;
                }
            }
        } catch (Exception e) {
            e.toString();
            e.printStackTrace();
            String msg = e.getMessage();
            // getMessage can be null, in which case the class simple name is used, giving e.g.
            // "解析响应失败: NullPointerException".
            if (msg == null) msg = e.getClass().getSimpleName();
            // The connection-abort text is matched as a substring of the message and gets
            // dedicated advice; any other failure is reported with its message.
            String errMsg = msg.contains("Software caused connection abort") 
                ? "生成失败：后台连接被中断\n\n原因：系统为了省电限制了后台网络。\n建议：前往“我的-设置-后台运行优化”进行关闭电池优化，以保证持续生成。" 
                : "解析响应失败: " + msg;
            // No retry on this path; errors while reading go straight to the listener.
            listener.onError(errMsg);
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        long elapsed = System.nanoTime() - startTimeNanos;
        long elapsedMs = elapsed / 1000000L;    String msg = e.getMessage() != null ? e.getMessage() : "Unknown error";
        // Ends silently with no retry when the cancel flag is set, when the message is "Canceled"
        // in any case, or when the call was cancelled.
        if (service.cancelRequested.get() || "Canceled".equalsIgnoreCase(msg) || call.isCanceled()) {
            return;
        }
        // dataStore may be null; the exception is reported only when it is set.
        if (service.dataStore != null) {
            service.dataStore.reportError(e);
        }
        String error = "网络请求失败: " + msg;
        // Retried under the same request id; RetryErrorCallback passes the final failure to the
        // listener.
        service.chatClient.scheduleRetry(requestId, new RetryErrorCallback(this), error);
    }
}
