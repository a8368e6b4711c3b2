/*
 * Runnable that shows a short toast saying the update check failed to parse its data, only when
 * showError is true; otherwise run() does nothing.
 */
package app.ui2;

import android.content.Context;
import android.widget.Toast;

public final class UpdateErrorRunnable implements Runnable {
    public final boolean showError;
    public final Context context;

    public UpdateErrorRunnable(Context context, boolean showError) {
        this.showError = showError;
        this.context = context;
    }

    @Override
    public void run() {
        if (showError) {
            Toast.makeText(context, "检查更新失败: 数据解析错误", Toast.LENGTH_SHORT).show();
        }
    }
}
