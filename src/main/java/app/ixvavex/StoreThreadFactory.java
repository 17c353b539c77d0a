/*
 * Gives the store's single worker thread the fixed name "corvane-store".
 */
package app.ixvavex;

import java.util.concurrent.ThreadFactory;

public final class StoreThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "corvane-store");
    }
}
