/*
 * Turns a login network IOException into a user-facing message and shows it as a toast on the
 * login activity.
 */
package app.ui;

import com.welvalia.generator.LoginActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class NetworkErrorRunnable implements Runnable {
    public final LoginCallback task;
    public final IOException e;

    public NetworkErrorRunnable(LoginCallback loginTask, IOException iOException) {
        this.task = loginTask;
        this.e = iOException;
    }

    @Override
    public final void run() {
        IOException error = this.e;
        String message = "请检查网络是否正常";
        // Unknown host keeps the check-network message; a ConnectException keeps it only when its
        // message mentions an unreachable network or no route to host, and otherwise, including a
        // null message, reports a server error.
        if (!(error instanceof UnknownHostException)) {
            if (error instanceof ConnectException) {
                String detail = error.getMessage();
                if (detail == null
                        || !detail.contains("Network is unreachable") && !detail.contains("No route to host")) {
                    message = "服务器异常, 请稍后再试";
                }
            } else {
                message = error instanceof SocketTimeoutException ? "网络异常" : "网络请求失败，请稍后再试";
            }
        }
        LoginActivity activity = this.task.activity;
        int i = LoginActivity.DEFAULT_VALUE;
        activity.showToast(message);
    }
}
