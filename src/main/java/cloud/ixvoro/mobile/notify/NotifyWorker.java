/*
 * Pulls notification events for this device from the server in the background and posts them as
 * system notifications, with a nested worker that marks one event read. Callers go through
 * enqueueSync, which throttles and queues a single unique run. doWork reads the device id and pull
 * key from the CapacitorStorage preferences, pages through the feed from a stored cursor, cancels
 * notifications the server reports as read, and posts the new ones. The cursor, its owner and the
 * throttle timestamp share the ixvoro_notify preferences. Both workers make their HTTP calls
 * through sendRequest.
 */
package cloud.ixvoro.mobile.notify;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.ixvoro.mobile.MainActivity;

import com.ixvoro.pass.R;

import feed.HttpResult;
import feed.NotificationPage;
import feed.NotificationPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import app.passkey.PasskeyUtils;
import app.support.NotificationUtils;

public class NotifyWorker extends Worker {

    public NotifyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns {lowercased device id, pull key}, or null when either is missing or malformed: the
     * id must be exactly 36 hex digits or dashes, the key 32 to 128 letters, digits, underscores
     * or dashes. Lowercasing keeps the id identical in URLs and in the owner string doWork
     * compares.
     */
    public static String[] readCredentials(Context context) {
        SharedPreferences storage = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String deviceId = storage.getString("ixvoro.deviceId", null);
        String pullKey = storage.getString("ixvoro.pullKey", null);
        if (deviceId == null || pullKey == null) {
            return null;
        }
        if (!deviceId.matches("[0-9a-fA-F-]{36}") || !pullKey.matches("[A-Za-z0-9_-]{32,128}")) {
            return null;
        }
        return new String[] { deviceId.toLowerCase(Locale.ROOT), pullKey };
    }

    /**
     * Queues an immediate collection, at most once every 20 seconds.
     */
    public static void enqueueSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ixvoro_notify", Context.MODE_PRIVATE);
        long last = prefs.getLong("queued", 0L);
        long now = System.currentTimeMillis();
        // Skips only when the last queueing lies 0 to 20 seconds in the past; if the clock has
        // moved back (now before last) the call queues. Example: last 100000, now 115000 returns
        // here; now 125000 or 90000 queues.
        if (now - last < 20_000L && now >= last) {
            return;
        }
        // The timestamp is stored before enqueueing, so the next call within 20 seconds returns
        // early.
        prefs.edit().putLong("queued", now).apply();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotifyWorker.class);
        Constraints constraints = buildConstraints();
        builder.setConstraints(constraints);
        // If expedited quota is used up, WorkManager runs the request as ordinary work instead.
        builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        OneTimeWorkRequest request = builder.build();
        // REPLACE under one unique name cancels any pending sync in favour of this one, so at most
        // one queued sync exists.
        WorkManager.getInstance(context).enqueueUniqueWork("ixvoro-notify-now", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Called by MainActivity when it comes to the front or leaves it (after setting
     * MainActivity.resumed). A sync then runs at once: in front it moves the cursor past what the
     * page shows, so those events are not posted later; on leaving it catches up.
     */
    public static void onVisibilityChanged(Context context) {
        enqueueSync(context);
    }

    public static Constraints buildConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    // Marks an event as read on the server.

    public static class ReadWorker extends Worker {

        public ReadWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public final ListenableWorker.Result doWork() {
            // A missing event key reads as 0; that case, like missing credentials, ends as
            // success, so WorkManager does not retry it.
            long eventId = getInputData().getLong("event", 0L);
            Context context = getApplicationContext();
            String[] credentials = readCredentials(context);
            if (credentials == null || eventId <= 0) {
                return new ListenableWorker.Result.Success();
            }
            try {
                HttpResult result = sendRequest(
                    "POST",
                    context.getString(R.string.notify_url) + "/api/devices/" + credentials[0] +
                        "/notifications/" + eventId + "/read",
                    credentials[1]
                );
                // Rate limiting and server errors go back to WorkManager for a retry; any other
                // status, 4xx included, ends the work.
                if (result.status == 429 || result.status >= 500) {
                    return new ListenableWorker.Result.Retry();
                }
                return new ListenableWorker.Result.Success();
            } catch (IOException exception) {
                // getRunAttemptCount starts at 0, so network failures on attempts 0 to 4 retry and
                // later ones give up by reporting success.
                return getRunAttemptCount() < 5
                    ? new ListenableWorker.Result.Retry()
                    : new ListenableWorker.Result.Success();
            }
        }
    }

    /**
     * Sends one request with the Authorization scheme Device and returns the body only for 200;
     * any other status comes back with an empty body, and I/O errors propagate to the caller.
     */
    public static HttpResult sendRequest(String method, String url, String pullKey)
        throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx is returned as its status, which the callers do
            // not retry.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Device " + pullKey);
            connection.setRequestProperty("Accept", "application/json");
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                // A POST carries no body: fixed length 0 and closing the output stream send
                // Content-Length 0.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new HttpResult("", status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    // Bodies larger than 1000000 bytes throw IOException, which doWork treats as
                    // retryable.
                    if (output.size() > 1000000) {
                        throw new IOException("too large");
                    }
                }
                return new HttpResult(output.toString(StandardCharsets.UTF_8.name()), status);
            }
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // non-200 return and thrown exceptions.
            connection.disconnect();
        }
    }

    @Override
    public final ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        String[] credentials = readCredentials(context);
        if (credentials == null) {
            return new ListenableWorker.Result.Success();
        }
        SharedPreferences prefs = context.getSharedPreferences("ixvoro_notify", Context.MODE_PRIVATE);
        // Ties the cursor to the current device id and the hashCode of the key; if either changes,
        // the stored owner no longer matches and cursor starts at -1 again.
        String owner = credentials[0] + ':' + credentials[1].hashCode();
        long cursor = owner.equals(prefs.getString("owner", "")) ? prefs.getLong("cursor", -1) : -1;

        try {
            // At most three pages per run.
            for (int i = 0; i < 3; i++) {
                String query;
                if (cursor < 0) {
                    // With no cursor no parameters are sent; the page it returns only anchors the
                    // cursor, since nothing is shown while cursor < 0.
                    query = "";
                } else {
                    // Up to 50 of the event ids currently shown, comma-separated.
                    ArrayList<?> shown = NotificationUtils.getActiveEventIds(context);
                    StringBuilder shownIds = new StringBuilder();
                    for (int index = 0; index < shown.size() && index < 50; index++) {
                        if (index > 0) {
                            shownIds.append(',');
                        }
                        shownIds.append(shown.get(index));
                    }
                    // Example: cursor 42 with events 7 and 9 on screen gives ?since=42&shown=7,9.
                    query = "?since=" + cursor + "&shown=" + shownIds;
                }
                String url = context.getString(R.string.notify_url) +
                    "/api/devices/" + credentials[0] + "/notifications" + query;
                HttpResult response = sendRequest("GET", url, credentials[1]);

                // 401 and 404 end the run without retry, and the cursor is left unchanged.
                if (response.status == 401 || response.status == 404) {
                    return new ListenableWorker.Result.Success();
                }
                if (response.status == 429 || response.status >= 500) {
                    return new ListenableWorker.Result.Retry();
                }
                if (response.status != HttpURLConnection.HTTP_OK) {
                    return new ListenableWorker.Result.Success();
                }

                NotificationPage page = PasskeyUtils.parseNotifications(response.body);

                // Withdraws the notifications the server reports as read.
                for (long dismissedId : page.readIds) {
                    // The notification id is the event id reduced modulo Integer.MAX_VALUE so it
                    // fits an int, under tag ixvoro-event; event 2147483650 becomes id 3.
                    NotificationManagerCompat.from(context).cancel("ixvoro-event", (int) (dismissedId % Integer.MAX_VALUE));
                }

                // The first run only anchors the cursor; nothing is shown while
                // the app is in the foreground or without notification permission.
                ArrayList<NotificationPayload> toShow = cursor < 0 || MainActivity.resumed ||
                        !NotificationUtils.areNotificationsPermitted(context)
                    ? new ArrayList<>()
                    : page.notifications;
                for (NotificationPayload notification : toShow) {
                    NotificationUtils.showEventNotification(context, notification);
                }
                // The summary is only touched when this page posted or withdrew something.
                if (!toShow.isEmpty() || !page.readIds.isEmpty()) {
                    NotificationUtils.updateSummaryNotification(context, toShow, page.readIds);
                }

                cursor = page.cursor;
                // Saving after each page means a failure on a later page does not post these
                // events again.
                prefs.edit().putString("owner", owner).putLong("cursor", cursor).apply();
                if (!page.hasMore) {
                    return new ListenableWorker.Result.Success();
                }
            }
            // Reached after three pages that all had more; the rest waits for the next sync.
            return new ListenableWorker.Result.Success();
        } catch (IOException exception) {
            // Network errors, timeouts and oversized bodies are retried; any other exception ends
            // the run as success.
            return new ListenableWorker.Result.Retry();
        } catch (Exception exception) {
            return new ListenableWorker.Result.Success();
        }
    }
}
