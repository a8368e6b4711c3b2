/*
 * Turns a failed verification-code request into a toast on the UI thread, chosen by the exception
 * type, and then asks the activity to reset its countdown.
 */
package app.ui;

import com.welvalia.generator.LoginActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 网络错误提示回调任务
 */
public final class NetworkErrorRunnable2 implements Runnable {
    public final LoginCallback2 owner;
    public final IOException error;
    
    public NetworkErrorRunnable2(LoginCallback2 owner, IOException error) {
        this.owner = owner;
        this.error = error;
    }
    
    @Override
    public void run() {
        String errorMsg;
        if (error instanceof UnknownHostException) {
            errorMsg = "请检查网络是否正常";
        } else if (error instanceof ConnectException) {
            // A ConnectException is split by its message: unreachable network or no route to host
            // points at the user's connection, while any other message, including a null one, is
            // reported as a server problem.
            String msg = error.getMessage();
            errorMsg = (msg != null && (msg.contains("Network is unreachable") || msg.contains("No route to host"))) 
                ? "请检查网络是否正常" : "服务器异常, 请稍后再试";
        } else if (error instanceof SocketTimeoutException) {
            errorMsg = "网络异常";
        } else {
            errorMsg = "网络请求失败，请稍后再试";
        }
        LoginActivity activity = owner.activity;
        activity.showToast(errorMsg);
        owner.activity.resetCountdown();
    }
}
