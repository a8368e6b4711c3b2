/*
 * Registers this device with the server and checks whether the server has blocked it, using
 * ApiClient for transport and UserManager for the stored device hash. registerDevice returns early
 * when UserManager reports a hash, and it saves a new hash only after the server replies with
 * success. checkDeviceStatus sends the stored hash and updates the quota status when the device is
 * blocked. On a 404 it calls forceRegisterDevice, which registers without the stored-hash check
 * and, on success, runs the status check again. Both endpoints match ApiClient's public paths, so
 * these requests carry neither a token nor a device-hash header.
 */
package com.welvalia.generator.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welvalia.generator.utils.ApiErrorHandler;
import com.welvalia.generator.utils.DeviceUtils;
import com.welvalia.generator.utils.UserManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备API服务类
 * 处理设备注册、状态检查等与服务器端设备管理相关的API调用
 */
public class DeviceApiService {
    private static final String TAG = "DeviceApiService";
    /**
     * Shared singleton; the context given here matters only if this is the first
     * ApiClient.getInstance call in the process.
     */
    private ApiClient apiClient;
    private Context context;
    private ApiErrorHandler errorHandler;

    public DeviceApiService(Context context) {
        this.context = context;
        this.apiClient = ApiClient.getInstance(context);
        this.errorHandler = new ApiErrorHandler(context);
    }

    /**
     * 注册设备到服务器
     * 从UserManager获取用户ID，并生成设备哈希
     */
    public void registerDevice() {
        UserManager userManager = UserManager.getInstance(context);
        
        // 检查是否已经注册过设备
        if (userManager.hasDeviceHash()) {
            Log.d(TAG, "设备已注册，跳过重复注册");
            return;
        }

        // 生成设备哈希
        String deviceHash = generateDeviceHash();
        
        // 构建设备注册参数
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("device_hash", deviceHash);
            jsonBody.put("user_id", userManager.getUserId());
            jsonBody.put("device_model", Build.MODEL);
            jsonBody.put("os_version", Build.VERSION.RELEASE);
            jsonBody.put("app_version", getAppVersion());
            jsonBody.put("last_ip", "unknown");
        } catch (JSONException e) {
            Log.e(TAG, "构建设备注册请求参数失败: " + e.getMessage());
            return;
        }

        // 发送注册请求
        apiClient.post("/api/v1/device/register", jsonBody.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "设备注册失败: " + e.getMessage());
                errorHandler.handleNetworkFailure("设备注册", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        
                        // getBoolean throws if "success" is missing or not a boolean; the catch
                        // below logs that, and no hash is saved.
                        if (jsonResponse.getBoolean("success")) {
                            // 注册成功，保存设备哈希
                            userManager.saveDeviceHash(deviceHash);
                            Log.d(TAG, "设备注册成功，设备哈希: " + deviceHash);
                        } else {
                            Log.e(TAG, "设备注册失败: " + jsonResponse.optString("error", "未知错误"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析设备注册响应失败: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "设备注册失败，状态码: " + response.code());
                }
                // Reached on every branch that completes normally; on the success path string()
                // has already closed the body, and closing again is harmless.
                response.close();
            }
        });
    }

    /**
     * 检查设备状态
     * 验证设备是否存在且未被拉黑
     */
    public void checkDeviceStatus() {
        UserManager userManager = UserManager.getInstance(context);
        String deviceHash = userManager.getDeviceHash();
        
        if (deviceHash == null || deviceHash.isEmpty()) {
            Log.w(TAG, "没有设备哈希，跳过设备状态检查");
            return;
        }

        // The status path is public, so the hash reaches the server only through this query
        // parameter, not through a header.
        String path = "/api/v1/device/status?deviceHash=" + deviceHash;
        apiClient.get(path, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "设备状态检查失败: " + e.getMessage());
                errorHandler.handleNetworkFailure("设备状态检查", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        
                        // A reply with success false is ignored without logging; if "device" is
                        // missing, getJSONObject throws into the catch below.
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject deviceData = jsonResponse.getJSONObject("device");
                            // optBoolean treats a missing or non-boolean isBlocked as not blocked.
                            boolean isBlocked = deviceData.optBoolean("isBlocked", false);
                            
                            if (isBlocked) {
                                Log.w(TAG, "设备已被拉黑");
                                // 设备被拉黑，更新AI额度状态
                                userManager.setAiQuotaStatus(1, 403);
                            } else {
                                Log.d(TAG, "设备状态正常");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析设备状态响应失败: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "设备状态检查失败，状态码: " + response.code());
                    // Only 404 triggers re-registration, while other failing statuses are just
                    // logged. Each successful forced registration is followed by another status
                    // check.
                    if (response.code() == 404) {
                        // 设备不存在，需要重新注册
                        Log.w(TAG, "设备在服务器端不存在，重新注册设备");
                        forceRegisterDevice();
                    }
                }
                response.close();
            }
        });
    }

    /**
     * 强制重新注册设备
     * 当设备在服务器端不存在时使用
     */
    public void forceRegisterDevice() {
        // 生成设备哈希
        String deviceHash = generateDeviceHash();
        UserManager userManager = UserManager.getInstance(context);
        
        // 构建设备注册参数
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("device_hash", deviceHash);
            jsonBody.put("user_id", userManager.getUserId());
            jsonBody.put("device_model", Build.MODEL);
            jsonBody.put("os_version", Build.VERSION.RELEASE);
            jsonBody.put("app_version", getAppVersion());
            jsonBody.put("last_ip", "unknown");
        } catch (JSONException e) {
            Log.e(TAG, "构建设备注册请求参数失败: " + e.getMessage());
            return;
        }

        // 发送注册请求
        apiClient.post("/api/v1/device/register", jsonBody.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "设备强制注册失败: " + e.getMessage());
                errorHandler.handleNetworkFailure("设备强制注册", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        
                        if (jsonResponse.getBoolean("success")) {
                            // 注册成功，保存设备哈希
                            UserManager.getInstance(context).saveDeviceHash(deviceHash);
                            Log.d(TAG, "设备强制注册成功，设备哈希: " + deviceHash);
                            
                            // 重新检查设备状态
                            checkDeviceStatus();
                        } else {
                            Log.e(TAG, "设备强制注册失败: " + jsonResponse.optString("error", "未知错误"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "解析设备强制注册响应失败: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "设备强制注册失败，状态码: " + response.code());
                }
                response.close();
            }
        });
    }

    /**
     * 生成设备哈希值
     * 委托给DeviceUtils统一实现
     * @return 设备哈希
     * @deprecated 使用DeviceUtils.generateDeviceHash(context)替代
     */
    @Deprecated
    private String generateDeviceHash() {
        // Both registration paths get their hash from DeviceUtils through this delegate.
        return DeviceUtils.generateDeviceHash(context);
    }

    /**
     * 获取应用版本号
     * @return 应用版本号
     */
    private String getAppVersion() {
        try {
            // Any lookup failure, such as the package not being found, falls back to "1.0.0" so
            // that the registration body can still be built.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "获取应用版本失败: " + e.getMessage());
            return "1.0.0";
        }
    }
}
