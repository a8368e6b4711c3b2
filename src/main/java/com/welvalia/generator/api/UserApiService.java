/*
 * Sends two authenticated user requests through the shared ApiClient: a GET for the user's status
 * and a POST that updates offline time. Each call logs its request details, then wraps the
 * caller's Callback. Failures are reported to ApiErrorHandler and then forwarded to the caller.
 * Successful responses are handed to the caller unchanged. The static parse methods turn a
 * handed-over Response into a JSONObject, reading its body once, and return null for any case they
 * cannot handle.
 */
package com.welvalia.generator.api;

import android.content.Context;
import android.util.Log;

import com.welvalia.generator.utils.ApiErrorHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用户API服务类
 * 负责处理用户相关的API调用
 */
public class UserApiService {
    
    private static final String TAG = "UserApiService";
    private ApiClient apiClient;
    private Context context;
    private ApiErrorHandler errorHandler;
    
    /**
     * 构造函数
     * @param context 应用上下文
     */
    public UserApiService(Context context) {
        // The field keeps the application context, while ApiClient.getInstance and ApiErrorHandler
        // receive the context exactly as passed in.
        this.context = context.getApplicationContext();
        this.apiClient = ApiClient.getInstance(context);
        this.errorHandler = new ApiErrorHandler(context);
    }
    
    /**
     * 获取用户状态
     * @param callback 响应回调
     */
    public void getUserStatus(Callback callback) {
        Log.d(TAG, "\u5f00\u59cb\u8c03\u7528\u83b7\u53d6\u7528\u6237\u72b6\u6001API: /api/v1/user/status");
        
        // 详细请求信息
        String baseUrl = apiClient.getBaseUrl();
        // The full URL is built only for logging; the request below is sent with the relative
        // path.
        String fullUrl = baseUrl + "/api/v1/user/status";
        String token = apiClient.getToken();
        
        Log.d(TAG, "=== \u7528\u6237\u72b6\u6001API\u8bf7\u6c42\u4fe1\u606f ===");
        Log.d(TAG, "\u8bf7\u6c42URL: " + fullUrl);
        Log.d(TAG, "\u8bf7\u6c42\u65b9\u6cd5: GET");
        // 只记录是否带有Token，不输出Token内容
        Log.d(TAG, "\u8ba4\u8bc1Token: " + (token != null ? "Bearer ***" : "null"));
        Log.d(TAG, "\u8bf7\u6c42\u65f6\u95f4: " + System.currentTimeMillis());
        
        // A null callback is allowed, since both the failure and response branches check for it
        // before forwarding.
        apiClient.get("/api/v1/user/status", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "\u83b7\u53d6\u7528\u6237\u72b6\u6001\u5931\u8d25: " + e.getMessage());
                // 错误处理
                errorHandler.handleNetworkFailure("\u83b7\u53d6\u7528\u6237\u72b6\u6001", e);
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 详细响应信息
                Log.d(TAG, "=== \u7528\u6237\u72b6\u6001API\u54cd\u5e94\u4fe1\u606f ===");
                Log.d(TAG, "\u54cd\u5e94\u72b6\u6001\u7801: " + response.code());
                Log.d(TAG, "\u54cd\u5e94\u65f6\u95f4: " + System.currentTimeMillis());
                
                // A non-null callback takes ownership of the Response and must read or close it,
                // for example through parseUserStatusResponse. Without a callback the response is
                // closed here so the connection is released.
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        });
    }
    
    /**
     * 解析用户状态响应
     * @param response 响应对象
     * @return 解析后的JSON对象，失败时返回null
     */
    public static JSONObject parseUserStatusResponse(Response response) {
        try {
            // A null response, a status outside 200-299 (such as 401) or a missing body returns
            // null without reading anything. Callers therefore cannot tell a rejected request from
            // a parse failure.
            if (response != null && response.isSuccessful() && response.body() != null) {
                // string() consumes and closes the body, so each Response can be parsed only once;
                // a second read would fail.
                String responseData = response.body().string();
                Log.d(TAG, "\u7528\u6237\u72b6\u6001\u54cd\u5e94\u6570\u636e: " + responseData);
                return new JSONObject(responseData);
            }
        } catch (Exception e) {
            // Both read errors and malformed JSON land here; for example, a body of plain text
            // like ok throws JSONException and the method returns null.
            Log.e(TAG, "\u89e3\u6790\u7528\u6237\u72b6\u6001\u54cd\u5e94\u5931\u8d25: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * 更新用户离线时间
     * @param callback 响应回调
     */
    public void updateOfflineTime(Callback callback) {
        Log.d(TAG, "\u5f00\u59cb\u8c03\u7528\u66f4\u65b0\u7528\u6237\u79bb\u7ebf\u65f6\u95f4API: /api/v1/user/offline");
        
        // 详细请求信息
        String baseUrl = apiClient.getBaseUrl();
        String fullUrl = baseUrl + "/api/v1/user/offline";
        
        Log.d(TAG, "=== \u7528\u6237\u79bb\u7ebf\u65f6\u95f4API\u8bf7\u6c42\u4fe1\u606f ===");
        Log.d(TAG, "\u8bf7\u6c42URL: " + fullUrl);
        Log.d(TAG, "\u8bf7\u6c42\u65b9\u6cd5: POST");
        Log.d(TAG, "\u8bf7\u6c42\u65f6\u95f4: " + System.currentTimeMillis());
        
        // An empty string is passed as the POST body content.
        apiClient.post("/api/v1/user/offline", "", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unlike getUserStatus, failures here go to errorHandler.logError with only the
                // message text rather than handleNetworkFailure with the exception.
                Log.e(TAG, "\u66f4\u65b0\u7528\u6237\u79bb\u7ebf\u65f6\u95f4\u5931\u8d25: " + e.getMessage());
                // 错误处理
                errorHandler.logError("\u66f4\u65b0\u7528\u6237\u79bb\u7ebf\u65f6\u95f4", e.getMessage());
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 详细响应信息
                Log.d(TAG, "=== \u7528\u6237\u79bb\u7ebf\u65f6\u95f4API\u54cd\u5e94\u4fe1\u606f ===");
                Log.d(TAG, "\u54cd\u5e94\u72b6\u6001\u7801: " + response.code());
                Log.d(TAG, "\u54cd\u5e94\u65f6\u95f4: " + System.currentTimeMillis());
                
                // The ownership rule is the same as for the status call: the callback must consume
                // or close the response.
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        });
    }
    
    /**
     * 解析离线时间响应
     * @param response 响应对象
     * @return 解析后的JSON对象，失败时返回null
     */
    public static JSONObject parseOfflineTimeResponse(Response response) {
        try {
            // This is the same logic as parseUserStatusResponse, with only the log text differing;
            // it returns null on non-success, a missing body or invalid JSON.
            if (response != null && response.isSuccessful() && response.body() != null) {
                String responseData = response.body().string();
                Log.d(TAG, "\u79bb\u7ebf\u65f6\u95f4\u54cd\u5e94\u6570\u636e: " + responseData);
                return new JSONObject(responseData);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u89e3\u6790\u79bb\u7ebf\u65f6\u95f4\u54cd\u5e94\u5931\u8d25: " + e.getMessage());
        }
        return null;
    }
}
