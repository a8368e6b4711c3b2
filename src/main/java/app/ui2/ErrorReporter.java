/*
 * Maps an IOException to a user-facing message chosen by its type and message text, then posts
 * that message to the main thread as a BackupListDisplayer. Because the display is posted to the
 * main looper, reportError can be called from a background thread.
 */
package app.ui2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.backup.BackupListDisplayer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ErrorReporter {
    public Context appContext;
    public Handler mainHandler;

    public ErrorReporter(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained by the
        // reporter.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void reportError(IOException iOException) {
        String str;
        iOException.getMessage();
        if (iOException instanceof UnknownHostException) {
            str = "请检查网络是否正常";
        } else if (iOException instanceof ConnectException) {
            String message = iOException.getMessage();
            if (message != null && (message.contains("Network is unreachable") || message.contains("No route to host"))) {
                str = "请检查网络是否正常";
            } else {
                str = "服务器异常, 请稍后再试";
            }
        } else if (iOException instanceof SocketTimeoutException) {
            str = "网络异常";
        } else if (iOException.getMessage() != null && iOException.getMessage().contains("CLEARTEXT communication")) {
            str = "不安全的网络连接";
        } else if (iOException.getMessage() == null || !iOException.getMessage().contains("Software caused connection abort")) {
            str = androidx.activity.Helpers.builder("网络请求失败: ").append(iOException.getMessage()).toString();
        } else {
            str = "后台连接中断，请在“个人中心”开启后台运行优化";
        }
        this.mainHandler.post(new BackupListDisplayer(this, str, "", 1));
    }
}
