package app.generator.callback;

import com.welvalia.generator.service.GenerationListener;

/**
 * Runs one listener call for a GenerationListener. Field 0 reports a status and any other
 * value reports an error, both at stage 1.
 */
public final class CallbackTask implements Runnable {
    public final GenerationListener holder;
    public final String text;
    public final int field;

    public CallbackTask(GenerationListener holder, String text, int field) {
        this.field = field;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0: {
                holder.service.stateListener.onComplete(1, text);
                return;
            }
            default: {
                holder.service.stateListener.onError(1, text);
                return;
            }
        }
    }
}
