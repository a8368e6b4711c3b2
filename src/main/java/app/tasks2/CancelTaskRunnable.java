/*
 * Posts one of two callbacks chosen by type. Type 0 reports a failed font load, passing arg as its
 * reason code. Any other type resets the main screen after a generation task is cancelled.
 */
package app.tasks2;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.service.NovelGenerationService;

public final class CancelTaskRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final int arg;

    public CancelTaskRunnable(int arg, int type, Object target) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((androidx.core.content.res.ResourcesCompat.FontCallback) this.target).onFontRetrievalFailed(this.arg);
                return;
            default:
                // The listener's activity is reached through the service. The generating flag is
                // turned off, the cancel notices are shown, and the buffered output is cleared so
                // that the next run starts empty.
                MainActivity.ServiceListener listener = (MainActivity.ServiceListener) ((NovelGenerationService) this.target).stateListener;
                MainActivity activity = listener.activity;
                activity.setGenerating(false);
                activity.showProgress("任务已取消");
                activity.showToast("已取消当前任务");
                activity.outputBuffer.setLength(0);
                return;
        }
    }
}
