/*
 * Static state shared by the WalletInbox readers and whoever drains the queue. Every read or
 * change of these fields, the list included, must hold the class lock.
 */
package inbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Files waiting for the wallet page, and how many shared files were skipped. Guarded by the
 * ImportQueue class lock; the listener is told after each batch is queued.
 */
public final class ImportQueue {
    public static Runnable listener;
    public static final List<ImportEntry> pending = new ArrayList<>();
    public static int skipped;

    private ImportQueue() {}
}
