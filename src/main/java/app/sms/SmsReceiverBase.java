package app.sms;

import android.content.BroadcastReceiver;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SmsReceiverBase extends BroadcastReceiver {
    /**
     * Shared by every receiver subclass, so work they submit runs one task at a time in submission
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Work a receiver hands to the executor. */
    interface Work {
        void run() throws Exception;
    }

    /** Runs work on the executor while the broadcast stays open; a failure is logged with what was not done. */
    final void runAsync(String failure, Work work) {
        PendingResult pending = goAsync();
        executor.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                Log.e(SmsOps.TAG, failure, e);
            } finally {
                pending.finish();
            }
        });
    }
}
