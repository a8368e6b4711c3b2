/*
 * Implements SyncStateListener with no state, and the token argument is discarded.
 */
package app.generator.callback;

import app.ai.SyncSession;

public final class TokenListener implements SyncSession.SyncStateListener {
    public TokenListener(String tokenA) {
    }
}
