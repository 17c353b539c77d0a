/*
 * Turns an SMS_DELIVER broadcast into one stored message: the parts are joined into a single body,
 * the sender and time come from the first part, and SmsOps.receiveSms runs off the broadcast
 * thread through runAsync.
 */
package app.sms;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

/**
 * An SMS arriving for the default SMS app (SMS_DELIVER): stored in its thread, then notified and
 * answered on the shared executor.
 */
public final class SmsDeliverReceiver extends SmsReceiverBase {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) return;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Without a usable first part there is no sender, so the broadcast is dropped.
        if (messages == null || messages.length == 0 || messages[0] == null) return;
        // A long SMS arrives as several PDUs of one message.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            // Parts without a body are skipped; appending a null String would add the text "null".
            if (message != null && message.getMessageBody() != null) body.append(message.getMessageBody());
        }
        String from = messages[0].getOriginatingAddress();
        // This is the service centre's send time, not the time the phone received the message.
        long sentAt = messages[0].getTimestampMillis();
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1);
        Context app = context.getApplicationContext();
        runAsync("SMS not stored", () -> SmsOps.receiveSms(app, from, body.toString(), sentAt, subId));
    }
}
