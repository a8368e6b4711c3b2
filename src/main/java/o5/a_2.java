package o5;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Returns the same EventListener for every Call argument. The argument is ignored.
 */
public final class a_2 implements EventListener.Factory {
    public final EventListener a;

    public a_2(EventListener listener) {
        a = listener;
    }

    @Override public final EventListener create(Call it) {
        return a;
    }
}
