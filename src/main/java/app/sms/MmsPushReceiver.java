/*
 * Filters WAP push broadcasts down to MMS notifications, takes the raw PDU and the subscription
 * from the intent, and hands the storing to SmsOps.receiveMmsNotification through runAsync, so the
 * work runs off the broadcast thread.
 */
package app.sms;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

/**
 * An MMS notification arriving for the default SMS app (WAP_PUSH_DELIVER): stored as a pending MMS
 * that download() fetches, then notified and answered on the shared executor.
 */
public final class MmsPushReceiver extends SmsReceiverBase {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())
            || !"application/vnd.wap.mms-message".equals(intent.getType())) return;
        // The push body without its WSP headers: the m-notification-ind PDU.
        byte[] data = intent.getByteArrayExtra("data");
        if (data == null) return;
        // Holds -1 when the broadcast names no subscription; the value is passed on as it is.
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        // The application context is captured for the background work because the receiver's
        // context is not meant to outlive onReceive.
        Context app = context.getApplicationContext();
        runAsync("MMS notification not stored", () -> SmsOps.receiveMmsNotification(app, data, subId));
    }
}
