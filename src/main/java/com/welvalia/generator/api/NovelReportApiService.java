/*
 * Sends a novel's title, genre and chapter counts to the server as one JSON object and reports the
 * outcome through ReportCallback. reportNovelInfo builds the body, stamps it with the local time
 * and posts it through the shared ApiClient to a fixed path. Network errors, non-2xx codes, a
 * false success flag and unparsable bodies each produce their own failure message. The callback
 * may be null, and every call to it is guarded.
 */
package com.welvalia.generator.api;

import android.content.Context;
import android.util.Log;

import com.welvalia.generator.utils.ApiErrorHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小说信息上报API服务类
 */
public class NovelReportApiService {
    private static final String TAG = "NovelReportApiService";
    
    private Context context;
    private ApiClient apiClient;
    private ApiErrorHandler errorHandler;
    
    public NovelReportApiService(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance(context);
        // The error handler is consulted only on transport failures; HTTP and payload errors go
        // only to the log and the callback.
        this.errorHandler = new ApiErrorHandler(context);
    }
    
    /**
     * 上报小说信息到服务器
     * 
     * @param novelTitle 小说标题
     * @param novelGenre 小说类型
     * @param totalChapters 总章节数
     * @param generatedChapters 已生成章节数
     * @param outlineChapters 大纲章节数
     * @param contentChapters 正文章节数
     * @param callback 上报结果回调
     */
    public void reportNovelInfo(String novelTitle, String novelGenre, int totalChapters, 
                               int generatedChapters, int outlineChapters, int contentChapters,
                               ReportCallback callback) {
        
        // 构建请求参数
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("novelTitle", novelTitle);
            requestData.put("novelGenre", novelGenre);
            requestData.put("totalChapters", totalChapters);
            requestData.put("generatedChapters", generatedChapters);
            requestData.put("outlineChapters", outlineChapters);
            requestData.put("contentChapters", contentChapters);
            // The timestamp is device-local wall-clock time in the form yyyy-MM-ddTHH:mm:ss with
            // no zone offset, so the server cannot recover the device's time zone from it.
            requestData.put("reportedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date()));
        } catch (JSONException e) {
            // Failing here returns before any request is made, so the caller sees this single
            // onFailure and nothing else.
            Log.e(TAG, "构建小说信息上报请求参数失败: " + e.getMessage());
            if (callback != null) {
                callback.onFailure("构建请求参数失败");
            }
            return;
        }
        
        Log.d(TAG, "准备上报小说信息: " + requestData.toString());
        
        String path = "/api/v1/novel/report";
        // The anonymous Callback is handed to ApiClient.post, and whichever of its two methods
        // runs decides the result the caller is given.
        apiClient.post(path, requestData.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "小说信息上报失败: " + e.getMessage());
                if (errorHandler != null) {
                    errorHandler.logError("小说信息上报", e.getMessage());
                }
                
                if (callback != null) {
                    callback.onFailure("网络请求失败: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        
                        // getBoolean throws when success is missing or not a boolean, which lands
                        // in the catch below and is reported as a parse failure rather than a
                        // server error.
                        if (jsonResponse.getBoolean("success")) {
                            Log.d(TAG, "小说信息上报成功");
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        } else {
                            // When the server sends no error field, the fixed fallback text is
                            // passed on instead, so onFailure still gets a message.
                            String error = jsonResponse.optString("error", "未知错误");
                            Log.e(TAG, "小说信息上报失败: " + error);
                            if (callback != null) {
                                callback.onFailure(error);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析小说信息上报响应失败: " + e.getMessage());
                        if (callback != null) {
                            callback.onFailure("解析响应失败");
                        }
                    }
                } else {
                    Log.e(TAG, "小说信息上报失败，状态码: " + response.code());
                    if (callback != null) {
                        callback.onFailure("HTTP错误: " + response.code());
                    }
                }
                
                // The response is closed after either branch, and only after the callback has
                // returned.
                response.close();
            }
        });
    }
    
    /**
     * 上报结果回调接口
     */
    public interface ReportCallback {
        /**
         * onFailure receives a short message naming the failed stage, with the HTTP code or
         * exception text appended where one is available.
         */
        void onSuccess();
        void onFailure(String error);
    }
}
