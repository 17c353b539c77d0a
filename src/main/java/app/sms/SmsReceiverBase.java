package app.sms;

import android.content.BroadcastReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SmsReceiverBase extends BroadcastReceiver {
    /**
     * Shared by every receiver subclass, so work they submit runs one task at a time in submission
     * order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
