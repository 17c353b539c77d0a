/*
 * Validates the quick-reply text and recipients on each start, then sends on the shared executor
 * from SmsReceiverBase. The service stops itself with that start's id when the send finishes or
 * fails.
 */
package app.sms;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import java.util.List;

/**
 * Quick replies to an incoming call (RESPOND_VIA_MESSAGE), which the SMS role requires: the text
 * goes as an SMS to the number of the intent's sms:/smsto: uri.
 */
public final class RespondViaMessageService extends SmsBaseService {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        List<String> to = intent == null || intent.getData() == null
            ? List.of()
            : SmsPlugin.recipientsOf(intent.getData());
        // Blank text or no recipients stops the service at once; stopSelf(startId) stops it only
        // if no later start has arrived.
        if (text == null || text.trim().isEmpty() || to.isEmpty()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        SmsReceiverBase.executor.execute(() -> {
            try {
                SmsOps.send(getApplicationContext(), to, text, List.of(), -1);
            } catch (Exception e) {
                Log.e(SmsOps.TAG, "quick reply not sent", e);
            } finally {
                // Stopping in finally ties the service's life to this one send, even when the send
                // throws.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
