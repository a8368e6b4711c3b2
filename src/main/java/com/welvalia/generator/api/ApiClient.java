/*
 * Provides one shared OkHttp client that sends JSON GET and POST requests to a base URL kept in
 * shared preferences, along with the bearer token it stores there. Each call passes through four
 * application interceptors in the order they are added: device-hash header, Authorization and JSON
 * headers, logging, then the 401/433 check. So the logger sees the final headers, and the status
 * check inspects the response before the logger does. Session-ending responses are handled on the
 * main looper by clearing user data and restarting at LoginActivity. switchEnvironment persists a
 * new base URL and rebuilds the client, and the error helpers turn failures into toasts.
 */
package com.welvalia.generator.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.utils.UserManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

/**
 * 动态Base URL的OkHttp客户端（支持测试/生产环境）
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    /**
     * One preference file holds both the base URL and the token, under KEY_BASE_URL and KEY_TOKEN.
     */
    private static final String PREFS_NAME = "novel_ai_user_prefs";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_TOKEN = "auth_token";
    // 环境常量
    private static final String BASE_URL_TEST = "http://192.168.124.3:8080";
    private static final String BASE_URL_PROD = "https://api.novelapp.example";
    private static final String BASE_URL = BASE_URL_TEST;
    /**
     * Process-wide singleton, created lazily by getInstance.
     */
    private static ApiClient instance;
    /**
     * Replaced as a whole by buildHttpClient; post and get read this field on each call, so they
     * use whichever client was built last.
     */
    private OkHttpClient client;
    private SharedPreferences prefs;
    private String currentBaseUrl;
    /**
     * Application context, so the singleton holds no Activity; it is used for UserManager,
     * Handlers, toasts and starting LoginActivity.
     */
    private Context appContext;

    private ApiClient(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored base_url (written by switchEnvironment, or set to point at a local server) wins
        // over the production URL.
        currentBaseUrl = prefs.getString(KEY_BASE_URL, BASE_URL_PROD); // 默认生产环境
        buildHttpClient();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    // 日志输出时隐藏Authorization头中的Token
    private static String redactAuthorization(Headers headers) {
        if (headers.get("Authorization") == null) {
            return headers.toString();
        }
        // Copies the headers with the token masked and leaves the request untouched; e.g.
        // "Authorization: Bearer abc" is logged as "Authorization: Bearer ***".
        return headers.newBuilder().set("Authorization", "Bearer ***").build().toString();
    }

    // 构建OkHttpClient，添加拦截器（日志、Token、设备哈希、401/433处理）
    private void buildHttpClient() {
        // 日志拦截器
        Interceptor loggingInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                long startNs = System.nanoTime();
                Log.d(TAG, "=== HTTP Request ===");
                Log.d(TAG, "URL: " + request.url());
                Log.d(TAG, "Method: " + request.method());
                Log.d(TAG, "Headers: " + redactAuthorization(request.headers()));

                if (request.body() != null) {
                    try {
                        RequestBody requestBody = request.body();
                        Buffer buffer = new Buffer();
                        // Writing a body into the buffer can drain a one-shot body, which is why
                        // the request is rebuilt from the captured text before it is forwarded.
                        requestBody.writeTo(buffer);
                        String requestBodyString = buffer.readUtf8();
                        Log.d(TAG, "Request Body: " + requestBodyString);

                        // 请求体已被读取，重新创建后再发送
                        request = request.newBuilder()
                                .method(request.method(), RequestBody.create(requestBody.contentType(), requestBodyString))
                                .build();
                    } catch (Exception e) {
                        // If reading fails, the request variable still holds the original, so that
                        // request is forwarded and only the log line records the failure.
                        Log.d(TAG, "Request Body: [读取失败] " + e.getMessage());
                    }
                }

                // This passes the request on to the 401/433 interceptor, added after this one, so
                // the response logged below has already been checked.
                Response response = chain.proceed(request);
                logResponse(response, startNs);
                return response;
            }

            private void logResponse(Response response, long startNs) {
                // Elapsed nanoseconds divided by 1,000,000 give milliseconds; e.g. 45,300,000 ns
                // is logged as 45ms.
                long tookMs = (System.nanoTime() - startNs) / 1000000L;
                Log.d(TAG, "=== HTTP Response ===");
                Log.d(TAG, "URL: " + response.request().url() + " (" + tookMs + "ms)");
                Log.d(TAG, "Status: " + response.code() + " " + response.message());
                if (response.body() != null) {
                    try {
                        // peekBody copies at most 1 MiB without consuming the body, so the caller
                        // can still read it; a larger body is logged truncated.
                        String responseBodyString = response.peekBody(1024 * 1024).string();
                        try {
                            // Valid JSON objects are pretty-printed with a two-space indent;
                            // anything else, JSON arrays included, throws and falls to the
                            // raw-text branch.
                            Log.d(TAG, "Response Body:\n" + new JSONObject(responseBodyString).toString(2));
                        } catch (Exception e) {
                            Log.d(TAG, "Response Body: " + responseBodyString);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Response Body: [无法读取]");
                    }
                }
            }
        };

        // 设备哈希拦截器（所有请求优先处理）
        Interceptor deviceHashInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String url = original.url().toString();
                
                // 公开接口无需设备哈希
                boolean needsDeviceHash = !url.contains("/sms/") && 
                    !url.contains("/device/register") && 
                    !url.contains("/device/status");
                
                Request.Builder requestBuilder = original.newBuilder();
                
                if (needsDeviceHash) {
                    // 从UserManager获取设备哈希
                    String deviceHash = UserManager.getInstance(appContext).getDeviceHash();
                    if (deviceHash != null && !deviceHash.isEmpty()) {
                        // header() replaces any existing X-Device-Hash instead of adding a second
                        // one.
                        requestBuilder.header("X-Device-Hash", deviceHash);
                        Log.d(TAG, "已添加设备哈希头: " + deviceHash);
                    } else {
                        Log.w(TAG, "未找到设备哈希，请求将不包含X-Device-Hash头");
                    }
                } else {
                    Log.d(TAG, "公开接口，跳过设备哈希: " + url);
                }
                
                return chain.proceed(requestBuilder.build());
            }
        };

        // Token 拦截器（过滤公开接口）
        Interceptor authInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                String url = original.url().toString();
                
                // 判断是否为公开接口（不需要Authorization头）
                boolean isPublicEndpoint = isPublicEndpoint(url);
                
                Request.Builder requestBuilder = original.newBuilder();
                
                if (!isPublicEndpoint) {
                    // 只为非公开接口添加Authorization头
                    String token = getToken();
                    if (token != null && !token.isEmpty()) {
                        requestBuilder.header("Authorization", "Bearer " + token);
                        Log.d(TAG, "已添加Authorization头");
                    } else {
                        Log.d(TAG, "未Token，跳过Authorization头");
                    }
                } else {
                    Log.d(TAG, "公开接口，跳过Authorization: " + url);
                }
                
                // 添加常用请求头
                Request request = requestBuilder
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("User-Agent", "WelvaLia-Android/1.0")
                    .build();
                return chain.proceed(request);
            }
            
            /**
             * 判断是否为公开接口
             * @param url 请求URL
             * @return true表示公开接口，false表示需要认证
             */
            private boolean isPublicEndpoint(String url) {
                return url.contains("/sms/") || 
                       url.contains("/device/register") || 
                       url.contains("/device/status");
            }
        };

        // 401/433 拦截器
        Interceptor unauthorizedInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The request is forwarded first; both checks then run on the returned response,
                // which is passed back unchanged.
                Response response = chain.proceed(chain.request());
                
                // 检查401状态码
                if (response.code() == 401) {
                    Log.w(TAG, "检测到401未授权响应，清除用户信息并跳转到登录页");
                    // UI work must run on the main thread, so clearing state, launching
                    // LoginActivity and showing the toast are posted to the main looper; the
                    // caller's callback still receives the 401 response on its own thread.
                    new Handler(appContext.getMainLooper()).post(() -> {
                        UserManager.getInstance(appContext).clearUserInfo();
                        clearToken();
                        Intent intent = new Intent(appContext, LoginActivity.class);
                        // NEW_TASK is required to start an Activity from the application context,
                        // and CLEAR_TASK removes the existing back stack so Back does not return
                        // to earlier screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        appContext.startActivity(intent);
                        Toast.makeText(appContext, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    });
                }
                
                // 检查响应体中的code=433（设备被拉黑）
                if (response.body() != null) {
                    try {
                        // The 433 check is a substring match on the peeked text, run whatever the
                        // HTTP status. It accepts no space or one space after the colon:
                        // {"code":433} and {"code": 433} match, while other spacing does not.
                        String responseBodyString = response.peekBody(1024 * 1024).string();
                        if (responseBodyString.contains("\"code\":433") || responseBodyString.contains("\"code\": 433")) {
                            Log.w(TAG, "检测到设备被拉黑（code=433），处理拉黑逻辑");
                            new Handler(appContext.getMainLooper()).post(() -> {
                                UserManager userManager = UserManager.getInstance(appContext);
                                // 清除所有用户信息，强制退出登录
                                userManager.clearAllUserInfo();
                                userManager.setDeviceBlocked(true);
                                
                                // 跳转到登录页
                                Intent intent = new Intent(appContext, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                appContext.startActivity(intent);
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析响应体失败: " + e.getMessage());
                    }
                }
                
                return response;
            }
        };

        // Each timeout of 30 seconds applies separately: to connecting, to each read and to each
        // write.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(deviceHashInterceptor) // 设备哈希拦截器（第一优先级）
                .addInterceptor(authInterceptor)      // Token拦截器（第二优先级）
                .addInterceptor(loggingInterceptor)    // 日志拦截器
                .addInterceptor(unauthorizedInterceptor) // 401/433拦截器
                .build();
    }

    // 环境切换与持久化
    public void switchEnvironment(boolean isProd) {
        // The client is rebuilt only when the URL actually changes; the persisted value is what
        // the constructor restores on the next start.
        String newBaseUrl = isProd ? BASE_URL_PROD : BASE_URL_TEST;
        if (!newBaseUrl.equals(currentBaseUrl)) {
            currentBaseUrl = newBaseUrl;
            prefs.edit().putString(KEY_BASE_URL, currentBaseUrl).apply();
            // The new client gets fresh interceptors, while calls already enqueued on the old
            // client finish on it.
            buildHttpClient();
        }
    }

    public String getBaseUrl() {
        return currentBaseUrl;
    }

    // Token持久化
    public void saveToken(String token) {
        // apply() writes to disk asynchronously, but getToken reads the in-memory value, so the
        // next request already sees the new token.
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public void clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply();
    }

    // 统一POST请求
    public void post(String path, String jsonBody, Callback callback) {
        try {
            // The path is appended as is; the base URLs here have no trailing slash, so paths are
            // expected to start with "/", e.g. "/api/v1/device/register".
            String fullUrl = currentBaseUrl + path;
        RequestBody body = RequestBody.create(jsonBody, MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(fullUrl).post(body).build();
        // enqueue runs the call on OkHttp's dispatcher and delivers the callback on that
        // background thread, not on the main thread.
        client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.e(TAG, "POST请求构建失败: " + e.getMessage());
            // Reached when building the request fails, e.g. on a malformed URL. The callback then
            // receives a null Call, so onFailure implementations must not dereference it.
            if (callback != null) {
                callback.onFailure(null, new IOException("请求构建失败"));
            }
        }
    }

    // 统一GET请求
    public void get(String path, Callback callback) {
        try {
            String fullUrl = currentBaseUrl + path;
        Request request = new Request.Builder().url(fullUrl).get().build();
        client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Log.e(TAG, "GET请求构建失败: " + e.getMessage());
            if (callback != null) {
                callback.onFailure(null, new IOException("请求构建失败"));
            }
        }
    }

    // 统一响应处理工具方法
    public static boolean isSuccess(Response response) {
        // True only for 2xx status codes; a null response counts as a failure.
        return response != null && response.isSuccessful();
    }

    public static String parseResponse(Response response) throws IOException {
        if (response != null && response.body() != null) {
            // string() reads and closes the body, so it can be called only once per response.
            return response.body().string();
        }
        return null;
    }

    // 统一错误处理方法
    public void showNetworkError(String message) {
        if (appContext != null) {
            // Posting to the main looper lets this be called from OkHttp callback threads, because
            // toasts must be shown on the main thread.
            new Handler(appContext.getMainLooper()).post(() -> {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            });
        }
    }

    public void handleRequestFailure(String errorMessage) {
        Log.e(TAG, "网络请求失败: " + errorMessage);
        showNetworkError("网络请求失败，请检查网络连接");
    }

    public void handleServerError(int code, String message) {
        Log.e(TAG, "服务器错误: " + code + " - " + message);
        String errorMessage = "服务器错误 (" + code + ")";
        // Codes not listed keep the generic message; e.g. 502 shows "服务器错误 (502)".
        switch (code) {
            case 401:
                errorMessage = "登录已过期，请重新登录";
                // Only 401 also drops the stored token, so later requests go out without
                // Authorization.
                clearToken();
                break;
            case 403:
                errorMessage = "权限不足，无法访问该资源";
                break;
            case 404:
                errorMessage = "请求的资源不存在";
                break;
            case 500:
                errorMessage = "服务器内部错误，请稍后重试";
                break;
            case 503:
                errorMessage = "服务暂时不可用，请稍后重试";
                break;
        }
        showNetworkError(errorMessage);
    }
}
