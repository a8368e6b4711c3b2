package app.generator.callback;

import com.welvalia.generator.MainActivity.GenerationListener;
import com.welvalia.generator.service.GenerationRequestCallback;

/**
 * Runs one listener call for a GenerationRequestCallback. Field 0 reports a status and any other
 * value reports an error, both at stage 1.
 */
public final class CallbackTask implements Runnable {
    public final GenerationRequestCallback holder;
    public final String text;
    public final int field;

    public CallbackTask(GenerationRequestCallback holder, String text, int field) {
        this.field = field;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0: {
                ((GenerationListener) holder.service.listener).onStatus(1, text);
                return;
            }
            default: {
                ((GenerationListener) holder.service.listener).onError(1, text);
                return;
            }
        }
    }
}
