/*
 * Holds the ApiClient singleton and a new ErrorReporter built from the given context.
 * StatusCallback reads errorReporter through its session.
 */
package app.ai;

import android.content.Context;

import app.ui2.ErrorReporter;

import com.welvalia.generator.api.ApiClient;

public final class SyncSession {

    /**
     * An empty marker type, used as the declared type of StatusCallback's listener field.
     */
    public interface SyncStateListener {}

    public ApiClient apiClient;
    public ErrorReporter errorReporter;

    public SyncSession(Context context) {
        apiClient = ApiClient.getInstance(context);
        errorReporter = new ErrorReporter(context);
    }
}
