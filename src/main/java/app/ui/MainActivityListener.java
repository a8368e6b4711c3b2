package app.ui;

import com.welvalia.generator.MainActivity;

/**
 * Keeps a reference to the main activity. This class adds no methods of its own.
 */
public final class MainActivityListener implements m3.g_2.b_2 {
    public final MainActivity activity;

    public MainActivityListener(MainActivity activity) {
        this.activity = activity;
    }

}
