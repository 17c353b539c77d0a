/*
 * Handles the mark-read action without any UI. It checks the action and event id, cancels the
 * event's notification, refreshes the summary with the event counted as read, and hands the server
 * update to WorkManager, which runs NotifyWorker.ReadWorker once its constraints are met.
 */
package notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.support.NotificationUtils;

import cloud.ixvoro.mobile.notify.NotifyWorker;

import java.util.List;
import java.util.Set;

/**
 * The "mark read" action of an event notification: withdraws it, updates the summary and queues
 * the read for the server, as a tap does, without opening the app.
 */
public class ReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"cloud.ixvoro.mobile.notify.READ".equals(intent.getAction())) {
            return;
        }
        long eventId = intent.getLongExtra("cloud.ixvoro.mobile.EVENT", 0);
        // A missing extra reads as 0, so an intent without an event id is ignored.
        if (eventId <= 0) {
            return;
        }
        // The notification id is the event id folded into the int range: 2,147,483,648 gives 1.
        // The code that posts the notification must use the same formula, or this cancel misses
        // it.
        NotificationManagerCompat.from(context).cancel("ixvoro-event", (int) (eventId % Integer.MAX_VALUE));
        NotificationUtils.updateSummaryNotification(context, List.of(), Set.of(eventId));
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifyWorker.ReadWorker.class)
            .setConstraints(NotifyWorker.buildConstraints())
            .setInputData(new Data.Builder().putLong("event", eventId).build())
            .build();
        // Same unique name and policy as a tap, so a read queued by either waits for the other one.
        WorkManager.getInstance(context).enqueueUniqueWork("ixvoro-read-" + eventId, ExistingWorkPolicy.APPEND, request);
    }
}
