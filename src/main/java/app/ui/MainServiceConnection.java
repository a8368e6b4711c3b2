/*
 * Binds MainActivity to NovelGenerationService. On connection it stores the service from the local
 * binder, sets busy, and hands the service the activity's generation listener and, if present, its
 * novel manager. On disconnection it clears the service reference and busy.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.service.NovelGenerationService;

public final class MainServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public MainServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a same-process service whose binder is a LocalBinder.
        NovelGenerationService.LocalBinder binder = (NovelGenerationService.LocalBinder) service;
        activity.generationService = binder.getService();
        activity.busy = true;

        activity.generationService.stateListener = activity.generationListener;
        // If novelManager is still null at connection time, the service's novelStore is not
        // assigned here.
        if (activity.novelManager != null) {
            activity.generationService.novelStore = activity.novelManager;
        }

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clearing generationService lets code that checks it for null treat the service as gone.
        activity.generationService = null;
        activity.busy = false;
    }
}
