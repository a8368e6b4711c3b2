/*
 * Holds the running flag shared with BackupCallback. cleanupOnError deletes the given file if it
 * exists and clears that flag.
 */
package app.ui2;

import java.io.File;

public final class UpdateState {
    public static UpdateState instance;
    public boolean running = false;

    public final void cleanupOnError(File file, Exception e) {
        e.getMessage();
        if (file != null && file.exists()) {
            file.delete();
        }
        this.running = false;
    }
}
