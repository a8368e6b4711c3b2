/*
 * Holds shared state for one client: a Context, a Handler tied to the main looper, the current
 * GenerateFragment session and an active flag.
 */
package app.ui2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.backup.GenerateFragment;

public final class ClientState {
    public Context context;

    public Handler handler = new Handler(Looper.getMainLooper());
    public GenerateFragment session;
    public boolean active;

    public ClientState(Context context) {
        this.context = context;
    }
}
