/*
 * Talks to Ollama servers in three ways: it fetches candidate server configs from the app's own
 * backend through ApiClient, checks a given server by listing its models at /api/tags, and times a
 * one-message chat completion to estimate a server's speed. URLs from callers pass through
 * fixApiUrlFormat first, which splits two glued-together URLs, adds a missing scheme and collapses
 * duplicate slashes. Model lists are parsed and a preferred model is chosen by exact name, falling
 * back to the first one listed. Results arrive asynchronously through small callback interfaces.
 */
package com.welvalia.generator.api;

import android.content.Context;
import android.util.Log;

import com.welvalia.generator.utils.ApiErrorHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OllamaApiService {
    private static final String TAG = "OllamaApiService";
    private final ApiClient apiClient;
    private final ApiErrorHandler errorHandler;
    private final Context context;
    
    // 目标模型名称，优先使用公共常量
    public static final String TARGET_MODEL = "qwen3:32b";
    
    /**
     * Only getOllamaConfig goes through apiClient; the validation and benchmark calls build their
     * own OkHttpClient and send requests straight to the given server.
     */
    public OllamaApiService(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance(context);
        this.errorHandler = new ApiErrorHandler(context);
    }
    
    /**
     * 获取Ollama API配置列表
     * @param callback 回调接口，返回Ollama配置列表
     */
    public void getOllamaConfig(OllamaConfigCallback callback) {
        // 发送请求
        apiClient.get("/api/v1/ollama/config", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "获取Ollama配置失败: " + e.getMessage());
                errorHandler.handleNetworkFailure("获取Ollama配置", e);
                
                if (callback != null) {
                    callback.onFailure("网络请求失败: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try covers parsing and the callbacks: an IllegalStateException from
                // parseOllamaConfigResponse, thrown on success=false or bad JSON, becomes a
                // parse-failure message, and finally closes the response on every path.
                try {
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        Log.d(TAG, "获取Ollama配置成功: " + responseData);
                        
                        // 解析JSON响应
                        List<OllamaConfig> configs = parseOllamaConfigResponse(responseData);
                        
                        if (callback != null) {
                            callback.onSuccess(configs);
                        }
                    } else {
                        String errorMsg = "服务器错误: " + response.code();
                        Log.e(TAG, errorMsg);
                        
                        if (callback != null) {
                            callback.onFailure(errorMsg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析Ollama配置响应失败: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailure("解析响应失败: " + e.getMessage());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }
    
    /**
     * 验证Ollama API是否可用
     * @param apiUrl Ollama API的URL
     * @param callback 验证结果回调
     */
    public void validateOllamaApi(String apiUrl, OllamaValidationCallback callback) {
        // 验证API URL格式
        String fixedApiUrl = fixApiUrlFormat(apiUrl);
        // fixApiUrlFormat returns null for null, blank or unrepairable input, and in that case no
        // request is sent.
        if (fixedApiUrl == null) {
            Log.e(TAG, "无效的API URL格式: " + apiUrl);
            if (callback != null) {
                callback.onFailure("无效的API URL格式: " + apiUrl);
            }
            return;
        }
        
        // 构建验证URL，使用修复后的URL
        String validationUrl = fixedApiUrl.replaceAll("/+$", "") + "/api/tags";
        Log.d(TAG, "验证Ollama API，URL: " + validationUrl);
        
        // 创建OkHttpClient实例
        OkHttpClient client = new OkHttpClient();
        
        // A default OkHttpClient is used here, so this check carries none of the settings that
        // ApiClient may apply to backend calls.
        Request request = new Request.Builder()
                .url(validationUrl)
                .get()
                .build();
                
        // Callbacks from enqueue run on an OkHttp worker thread, not the Android main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "验证Ollama API失败: " + e.getMessage());
                errorHandler.handleNetworkFailure("验证Ollama API", e);
                
                if (callback != null) {
                    callback.onFailure("API连接失败: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        Log.d(TAG, "Ollama API验证成功: " + responseData);
                        
                        // 查找匹配的模型
                        String matchedModel = findAvailableModel(responseData);
                        
                        // A successful reply that lists no models still reaches onSuccess, with
                        // null as the model name, so callers must read null as meaning no usable
                        // model.
                        if (callback != null) {
                            callback.onSuccess(matchedModel);
                        }
                    } else {
                        String errorMsg = "API验证失败: " + response.code();
                        Log.e(TAG, errorMsg);
                        
                        if (callback != null) {
                            callback.onFailure(errorMsg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析Ollama验证响应失败: " + e.getMessage());
                    if (callback != null) {
                        callback.onFailure("解析验证响应失败: " + e.getMessage());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }
    
    /**
     * 解析Ollama API配置响应
     * @param jsonData JSON格式的响应数据
     * @return Ollama配置列表
     */
    private List<OllamaConfig> parseOllamaConfigResponse(String jsonData) {
        List<OllamaConfig> configs = new ArrayList<>();
        
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // A missing success field counts as false. success=false or malformed JSON throws
            // IllegalStateException, while success=true with no apis array returns an empty list.
            boolean success = jsonObject.optBoolean("success", false);
            
            if (success) {
                JSONArray apisArray = jsonObject.optJSONArray("apis");
                if (apisArray != null) {
                    Log.d(TAG, "解析到 " + apisArray.length() + " 个API配置");
                    for (int i = 0; i < apisArray.length(); i++) {
                        JSONObject configJson = apisArray.getJSONObject(i);
                        
                        OllamaConfig config = new OllamaConfig();
                        // Missing fields take defaults: id 0, priority 0, inactive, retryCount 0,
                        // and empty strings for apiUrl and testResult.
                        config.setId(configJson.optLong("id"));
                        config.setApiUrl(configJson.optString("apiUrl")); // 不在这里修复URL，在验证时进行修复
                        config.setPriority(configJson.optInt("priority", 0));
                        config.setActive(configJson.optBoolean("isActive", false));
                        config.setTestResult(configJson.optString("testResult"));
                        config.setRetryCount(configJson.optInt("retryCount", 0));
                        
                        Log.d(TAG, "API配置 " + i + ": " + config.toString());
                        configs.add(config);
                    }
                } else {
                    Log.w(TAG, "apis数组为空");
                }
            } else {
                Log.w(TAG, "服务器返回success为false");
                throw new IllegalStateException("服务器返回success为false");
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析Ollama配置JSON失败: " + e.getMessage());
            throw new IllegalStateException("解析Ollama配置JSON失败: " + e.getMessage(), e);
        }
        
        Log.d(TAG, "最终解析到 " + configs.size() + " 个有效配置");
        return configs;
    }
    
    /**
     * 修复API URL格式
     * @param apiUrl 原始API URL
     * @return 修复后的API URL，如果无法修复则返回null
     */
    private String fixApiUrlFormat(String apiUrl) {
        // Null and whitespace-only input are rejected at once; anything else is trimmed and then
        // repaired in three steps: unglue, add a scheme, collapse slashes.
        if (apiUrl == null || apiUrl.trim().isEmpty()) {
            return null;
        }
        
        String originalUrl = apiUrl;
        apiUrl = apiUrl.trim();
        Log.d(TAG, "开始修复URL: " + apiUrl);
        
        // 检测重复的http://
        // 处理 "http://192.168.101.5:11434http://192.168.3.44:11434v1" 这样的URL
        if (apiUrl.matches(".*\\d+http://.*")) {
            // 发现了重复的http://，需要修复
            Log.d(TAG, "检测到端口号格式错误，尝试修复");
            
            // 使用正则表达式进行更复杂的模式匹配
            // 匹配类似 "192.168.101.5:11434http://192.168.3.44:11434v1" 的模式
            Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)(http://.*)");
            Matcher matcher = pattern.matcher(apiUrl);
            if (matcher.find()) {
                String ip = matcher.group(1);
                String port = matcher.group(2);
                String secondUrlPart = matcher.group(3);
                
                // 构建修复后的URL（保留HTTP协议）
                apiUrl = "http://" + ip + ":" + port + "/" + secondUrlPart.replace("http://", "");
                Log.d(TAG, "修复后的URL: " + apiUrl);
            } else {
                // 更简单但可能不准确的方法
                String[] parts = apiUrl.replaceFirst("^http://", "").split("http://");
                if (parts.length >= 2) {
                    String firstPart = parts[0];
                    String secondPart = parts[1];
                    
                    // 确保第一部分有端口号
                    String[] addressParts = firstPart.split(":");
                    if (addressParts.length >= 2) {
                        String ip = addressParts[0];
                        String port = addressParts[1];
                        apiUrl = "http://" + ip + ":" + port + "/" + secondPart;
                        Log.d(TAG, "简单修复后的URL: " + apiUrl);
                    }
                }
            }
        }
        
        // 确保URL有正确的协议前缀
        if (!apiUrl.startsWith("http://") && !apiUrl.startsWith("https://")) {
            // 默认添加http://协议，而不是https
            apiUrl = "http://" + apiUrl;
            Log.d(TAG, "添加协议头后的URL: " + apiUrl);
        }
        
        // 合并多余的斜杠，但保留协议部分的双斜杠
        String fixedUrl = apiUrl.replaceAll("(?<!http:|https:)/+", "/");
        
        // 最终验证URL格式是否合法
        if (!fixedUrl.startsWith("http://") && !fixedUrl.startsWith("https://")) {
            Log.e(TAG, "无法修复URL格式: " + originalUrl);
            return null;
        }
        
        Log.d(TAG, "最终修复URL格式: " + originalUrl + " -> " + fixedUrl);
        return fixedUrl;
    }
    
    /**
     * 从模型列表响应中获取可用的模型名称列表
     * @param jsonData JSON格式的响应数据
     * @return 可用模型名称列表
     */
    private List<String> getAvailableModels(String jsonData) {
        // Collects the name of each entry in the models array of an /api/tags reply, in order. A
        // missing array gives an empty list, and entries with a missing or blank name are skipped.
        // Malformed JSON or a non-object entry is rethrown as IllegalStateException, which the
        // onResponse catch turns into onFailure.
        List<String> modelNames = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray modelsArray = jsonObject.optJSONArray("models");
            
            if (modelsArray != null) {
                for (int i = 0; i < modelsArray.length(); i++) {
                    JSONObject model = modelsArray.getJSONObject(i);
                    String modelName = model.optString("name");
                    if (modelName != null && !modelName.trim().isEmpty()) {
                        modelNames.add(modelName);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析模型列表失败: " + e.getMessage());
            throw new IllegalStateException("解析模型列表失败: " + e.getMessage(), e);
        }
        return modelNames;
    }
    
    /**
     * 寻找可用的模型
     * 如果找到TARGET_MODEL则使用它，否则使用任何可用的模型
     * 
     * @param jsonData JSON格式的响应数据
     * @return 模型名称，如果都未找到则返回null
     */
    private String findAvailableModel(String jsonData) {
        // Example: names [a:1, qwen3:32b] give qwen3:32b wherever it appears in the list, [a:1,
        // b:2] give a:1 as the first listed, and an empty list gives null.
        List<String> availableModels = getAvailableModels(jsonData);
        Log.d(TAG, "可用的模型列表: " + availableModels);
        
        // 检查是否有目标模型
        for (String modelName : availableModels) {
            // Matching is exact string equality, so another tag of the same model, such as a
            // different size suffix, does not count as the target.
            if (TARGET_MODEL.equals(modelName)) {
                Log.d(TAG, "找到目标模型: " + TARGET_MODEL);
                return TARGET_MODEL;
            }
        }
        
        // 如果没有目标模型但有其他可用模型，使用第一个可用模型
        if (!availableModels.isEmpty()) {
            String fallbackModel = availableModels.get(0);
            Log.d(TAG, "未找到 " + TARGET_MODEL + "，使用备选模型: " + fallbackModel);
            return fallbackModel;
        }
        
        Log.d(TAG, "未找到任何可用模型");
        return null;
    }
    
    /**
     * 对指定的Ollama API端点进行简单基准测试
     * @param apiUrl API 地址
     * @param modelName 模型名称
     * @param callback 结果回调
     */
    public void benchmarkModel(String apiUrl, String modelName, BenchmarkCallback callback) {
        // callback is called without null checks throughout this method, so it must be non-null.
        String fixedApiUrl = fixApiUrlFormat(apiUrl);
        if (fixedApiUrl == null) {
            callback.onFailure("无效的API URL");
            return;
        }

        // 构建请求
        // 使用 OpenAI 兼容的 chat/completions 接口进行测试，stream=false
        String chatUrl = fixedApiUrl + "/v1/chat/completions";
        
        // The body is a non-streaming chat request with a single user message, Hello, so the whole
        // reply and any usage counts arrive in one response.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("model", modelName);
            jsonBody.put("stream", false);
            JSONArray messages = new JSONArray();
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", "Hello");
            messages.put(userMsg);
            jsonBody.put("messages", messages);
        } catch (JSONException e) {
            callback.onFailure("构建请求失败: " + e.getMessage());
            return;
        }

        // This client bounds the test: 10 seconds to connect and 30 to read, so a server that
        // sends nothing for 30 seconds fails the benchmark through onFailure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonBody.toString());

        Request request = new Request.Builder()
                .url(chatUrl)
                .post(body)
                .build();

        // The clock starts before enqueue, so the measured time includes queueing, connection
        // setup and transfer as well as generation.
        long startTime = System.nanoTime();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure("测速请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                long endTime = System.nanoTime();
                try {
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        // 根据总耗时计算速度：优先使用 usage 中的 token 数
                        
                        JSONObject json = new JSONObject(responseData);
                        // Zero serves as the marker for no token-based result yet, which triggers
                        // the character-count fallback below.
                        double speed = 0;
                        
                        // 尝试获取 usage 信息 (OpenAI format)
                        if (json.has("usage")) {
                            JSONObject usage = json.getJSONObject("usage");
                            int completionTokens = usage.optInt("completion_tokens", 0);
                            if (completionTokens > 0) {
                                long durationNs = endTime - startTime;
                                // Example: 50 completion tokens over 2.5 seconds of elapsed time
                                // gives 50 / 2.5 = 20 tokens per second.
                                speed = (double) completionTokens / ((double) durationNs / 1_000_000_000.0);
                            }
                        }
                        
                        // 如果没有 usage，按回复内容长度粗略估算
                        if (speed == 0) {
                             // The fallback runs when usage is absent or reports zero completion
                             // tokens. It counts characters of the first choice's message content
                             // per second, so 120 characters in 4 seconds gives 30. Empty or
                             // absent content counts as 1 character, so the result never stays
                             // zero.
                             String content = "";
                             if (json.has("choices")) {
                                 JSONArray choices = json.getJSONArray("choices");
                                 if (choices.length() > 0) {
                                     JSONObject choice = choices.getJSONObject(0);
                                     if (choice.has("message")) {
                                         content = choice.getJSONObject("message").optString("content", "");
                                     }
                                 }
                             }
                             int len = content.length();
                             if (len == 0) len = 1;
                             double durationSec = (double) (endTime - startTime) / 1_000_000_000.0;
                             speed = len / durationSec; // chars per second, roughly token speed
                        }
                        
                        Log.d(TAG, "测速完成: " + apiUrl + " | " + modelName + " | Speed: " + String.format("%.2f", speed) + " t/s");
                        // The value is tokens per second only when usage was present; otherwise it
                        // is characters per second.
                        callback.onResult(speed);
                    } else {
                        callback.onFailure("测速响应错误: " + response.code());
                    }
                } catch (Exception e) {
                    // JSON shape errors, such as usage not being an object, land here, so the
                    // benchmark fails instead of reporting a speed.
                    callback.onFailure("解析测速结果失败: " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    public interface BenchmarkCallback {
        void onResult(double tokensPerSecond);
        void onFailure(String error);
    }
    
    /**
     * Ollama API配置数据类
     */
    public static class OllamaConfig {
        /**
         * Each instance is filled from one entry of the backend's apis array. apiUrl is stored as
         * received and is repaired only inside the methods that send requests.
         */
        private long id;
        private String apiUrl;
        private int priority;
        private boolean isActive;
        private String testResult;
        private int retryCount;
        
        public long getId() {
            return id;
        }
        
        public void setId(long id) {
            this.id = id;
        }
        
        public String getApiUrl() {
            return apiUrl;
        }
        
        public void setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
        }
        
        public int getPriority() {
            return priority;
        }
        
        public void setPriority(int priority) {
            this.priority = priority;
        }
        
        public boolean isActive() {
            return isActive;
        }
        
        public void setActive(boolean active) {
            isActive = active;
        }
        
        public String getTestResult() {
            return testResult;
        }
        
        public void setTestResult(String testResult) {
            this.testResult = testResult;
        }
        
        public int getRetryCount() {
            return retryCount;
        }
        
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }
        
        /**
         * Used in the debug log while parsing and includes every field.
         */
        @Override
        public String toString() {
            return "OllamaConfig{" +
                    "id=" + id +
                    ", apiUrl='" + apiUrl + '\'' +
                    ", priority=" + priority +
                    ", isActive=" + isActive +
                    ", testResult='" + testResult + '\'' +
                    ", retryCount=" + retryCount +
                    '}';
        }
    }
    
    /**
     * 获取Ollama配置回调接口
     */
    public interface OllamaConfigCallback {
        void onSuccess(List<OllamaConfig> configs);
        void onFailure(String error);
    }
    
    /**
     * 验证Ollama API回调接口
     */
    public interface OllamaValidationCallback {
        /**
         * availableModel may be null when the server answered but listed no named models.
         */
        void onSuccess(String availableModel);
        void onFailure(String error);
    }
}
