/*
 * Turns failed network calls, HTTP error codes and business errors into readable titles and
 * messages, logs the technical detail, and shows the result on the main thread. Each public handle
 * method logs, picks a message through parseNetworkError or parseHttpError, and passes it to
 * showErrorDialog. A 401 instead goes to show401Dialog, which can lead on to navigateToLogin.
 * Whether a dialog or a Toast appears depends on the constructor used and on whether that Activity
 * is still alive when the posted task runs.
 */
package com.welvalia.generator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.welvalia.generator.LoginActivity;
import com.welvalia.generator.api.ApiClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * API错误处理统一工具类
 * 提供统一的错误信息展示，屏蔽底层技术错误
 */
public class ApiErrorHandler {

    private static final String TAG = "ApiErrorHandler";

    /**
     * Holds the Activity itself when the Activity constructor is used and the application context
     * otherwise; the posted tasks and navigateToLogin all use it.
     */
    private Context context;
    /**
     * Bound to the main looper so every UI step posted through it runs on the main thread,
     * whichever thread the handle methods are called from.
     */
    private Handler mainHandler;
    private boolean enableDialog;

    /**
     * Java picks this overload only when the argument's static type is Activity; an Activity
     * passed as a plain Context goes to the other constructor and gets Toasts only.
     */
    public ApiErrorHandler(Activity context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.enableDialog = true; // Activity可以显示弹窗
    }

    public ApiErrorHandler(Context context) {
        // Only the application context is stored, so with this constructor errors always appear as
        // Toasts and the 401 path never offers the login dialog.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.enableDialog = false; // ApplicationContext不显示弹窗，回退到Toast
    }

    /**
     * 处理网络请求失败
     */
    public void handleNetworkFailure(String operation, IOException e) {
        Log.e(TAG, operation + " 请求失败: " + e.getMessage(), e);

        String friendlyMessage = parseNetworkError(e);
        showErrorDialog("网络请求失败", friendlyMessage);
    }

    /**
     * 处理HTTP错误响应
     */
    public void handleHttpError(String operation, int responseCode, String responseBody) {
        Log.e(TAG, operation + " HTTP错误: " + responseCode + ", 响应: " + responseBody);

        // 特殊处理401错误 - 登录过期
        if (responseCode == 401) {
            show401Dialog();
            return;
        }

        String friendlyMessage = parseHttpError(responseCode, responseBody);
        showErrorDialog("服务器响应异常", friendlyMessage);
    }

    /**
     * 处理业务逻辑错误
     */
    public void handleBusinessError(String operation, String errorMessage) {
        Log.e(TAG, operation + " 业务错误: " + errorMessage);
        showErrorDialog("操作失败", errorMessage);
    }

    /**
     * 解析网络错误
     */
    private String parseNetworkError(IOException e) {
        // The three exception types are checked by class first. Only an IOException of none of
        // those types is matched on its message text; any other falls through to a message that
        // embeds e.getMessage().
        if (e instanceof ConnectException) {
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                return "服务器异常，请稍后再试\n\n可能原因：\n• 服务器未开启或正在维护\n• 服务器地址或端口配置错误\n• 网络连接异常";
            }
            return "服务器异常，请稍后再试";
        } else if (e instanceof SocketTimeoutException) {
            return "请求超时，请稍后再试\n\n可能原因：\n• 网络信号不稳定\n• 服务器响应缓慢\n• 请稍后重试";
        } else if (e instanceof UnknownHostException) {
            return "网络连接已断开\n\n请检查：\n• WiFi或移动网络是否已开启\n• 网络连接是否正常\n• 是否可以访问其他网站";
        } else if (e.getMessage() != null && e.getMessage().contains("CLEARTEXT communication")) {
            return "不安全的网络连接\n\n当前Android版本不允许使用HTTP明文传输，请使用HTTPS协议";
        } else {
            return "网络请求失败\n\n错误详情：" + e.getMessage();
        }
    }

    /**
     * 解析HTTP错误
     */
    private String parseHttpError(int responseCode, String responseBody) {
        // Known codes get fixed texts, and 403 also looks at the body. Other codes fall to ranges
        // in the default branch: 418 gives the generic client-error text with "(418)", 599 the
        // server-error text with "(599)", and 302 the unknown-error text.
        switch (responseCode) {
            case 400:
                return "请求参数错误\n\n服务器拒绝了您的请求，请检查输入内容是否正确";
            case 401:
                return null; // 特殊处理，显示登录过期弹窗
            case 403:
                // 检查是否是设备拉黑错误
                if (responseBody != null && responseBody.contains("DEVICE_BLOCKED")) {
                    return "设备已被禁用\n\n您的设备已被系统拉黑，如有疑问请联系客服";
                }
                return "权限不足\n\n您没有权限访问该资源";
            case 404:
                return "资源不存在\n\n请求的资源未找到，可能已被删除或移动";
            case 429:
                return "请求过于频繁\n\n您的操作过于频繁，请稍后再试";
            case 500:
                return "服务器内部错误\n\n服务器遇到了问题，请稍后重试";
            case 502:
                return "网关错误\n\n服务器暂时不可用，请稍后重试";
            case 503:
                return "服务暂时不可用\n\n服务器正在维护或过载，请稍后重试";
            case 504:
                return "网关超时\n\n服务器响应超时，请稍后重试";
            default:
                if (responseCode >= 500) {
                    return "服务器错误 (" + responseCode + ")\n\n服务器遇到了问题，请稍后重试";
                } else if (responseCode >= 400) {
                    return "请求错误 (" + responseCode + ")\n\n请检查您的操作是否正确";
                } else {
                    return "未知错误 (" + responseCode + ")\n\n请稍后重试或联系客服";
                }
        }
    }

    /**
     * 显示错误弹窗
     */
    private void showErrorDialog(String title, String message) {
        // Posting also defers the work, so the Activity state is checked when the task runs, not
        // when the error was reported.
        mainHandler.post(() -> {
            try {
                if (enableDialog && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // 确保Activity还在前台
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        DialogHelper.showInfoDialog(activity, title, message, "我知道了", null);
                    } else {
                        // Activity已销毁，回退到Toast
                        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // ApplicationContext，回退到Toast
                    Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "显示错误弹窗失败: " + e.getMessage(), e);
                // 发生任何异常都回退到Toast
                try {
                    Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
                } catch (Exception toastException) {
                    Log.e(TAG, "Toast也无法显示: " + toastException.getMessage());
                }
            }
        });
    }

    /**
     * 记录错误日志
     */
    public void logError(String operation, String technicalError) {
        Log.e(TAG, operation + " 错误: " + technicalError);
    }

    /**
     * 显示简单的Toast消息
     */
    public void showToast(String message) {
        mainHandler.post(() -> {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 显示401登录过期弹窗
     */
    private void show401Dialog() {
        mainHandler.post(() -> {
            try {
                if (enableDialog && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        // Only the confirm button leads to navigateToLogin; the cancel action is
                        // null, so no session data is cleared from this dialog unless the user
                        // confirms.
                        ModernDialog.showConfirm(activity,
                            "🔒 登录已失效",
                            "您的登录状态已过期或已失效。\n\n请重新登录以继续使用。",
                            "重新登录",
                            "取消",
                            () -> navigateToLogin(activity),
                            null
                        );
                    } else {
                        // Activity已销毁，回退到Toast
                        Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // ApplicationContext，回退到Toast
                    Toast.makeText(context, "登录已失效，请重新登录", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Unlike showErrorDialog, a failure here is only logged, with no Toast fallback.
                Log.e(TAG, "显示401弹窗失败: " + e.getMessage(), e);
            }
        });
    }

    /**
     * 跳转到登录页面
     */
    private void navigateToLogin(Activity activity) {
        // Stored user info and the API token are cleared before the login screen starts; any
        // exception stops the remaining steps and is only logged.
        try {
            // 清除用户信息
            UserManager.getInstance(context).clearUserInfo();
            ApiClient.getInstance(context).clearToken();

            // 跳转到登录页面
            Intent intent = new Intent(activity, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task with the existing
            // activities removed, and finish also ends the Activity that showed the dialog.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();

            Toast.makeText(context, "请重新登录", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e(TAG, "跳转到登录页面失败: " + e.getMessage(), e);
        }
    }
}
