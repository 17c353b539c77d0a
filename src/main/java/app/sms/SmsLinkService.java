/*
 * Runs one worker thread that first checks the stored token with whoami, then loops on sync, each
 * request continuing from the previous next_batch. onStartCommand always goes foreground first,
 * then either stops (link disabled) or replaces the running worker; onDestroy stops it and clears
 * connected. The worker field decides ownership: a thread keeps looping only while worker is that
 * thread, and status() refuses writes from a replaced one. Transport errors back off, while a
 * refused session ends the service.
 */
package app.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixvoro.pass.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SMS link while it is enabled: a foreground connection to the chat homeserver (its client
 * API: whoami, then long-polled sync) as the stored user, with the stored access token and device
 * id. "connected" and "error" in the ixvoro_sms_link preferences tell what happened last.
 */
public final class SmsLinkService extends SmsBaseService {
    private static final String TAG = "ExampleSmsLink";
    private static final int NOTIFICATION = 0x5315;
    /** How long the homeserver may hold a sync request open. */
    static final int SYNC_TIMEOUT_MS = 30000;

    /**
     * Written under the instance lock and read by the loop without it; volatile makes each new
     * value visible to the thread.
     */
    private volatile Thread worker;
    /**
     * The request in flight, so that stopWorker can disconnect it from another thread.
     */
    private volatile HttpURLConnection open;

    /** The homeserver refused the session; trying again will not help until setLink stores another. */
    private static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // The preferences hold all the link state: enabled, homeserver, user, token and device,
        // which are read here, plus connected and error, which are written here.
        return context.getApplicationContext().getSharedPreferences("ixvoro_sms_link", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManagerCompat.from(this).createNotificationChannel(
            new NotificationChannelCompat.Builder("sms_link", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.sms_link_channel))
                .build());
        // startForeground comes before the enabled check, so a start made with
        // startForegroundService is answered even when the service only stops.
        startForeground(NOTIFICATION, new NotificationCompat.Builder(this, "sms_link")
            .setSmallIcon(R.drawable.ic_stat_ixvoro)
            .setContentTitle(getString(R.string.sms_link_running))
            .setOngoing(true)
            .build());
        if (!prefs(this).getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start (setLink with a new session) connects afresh with the stored values.
        stopWorker();
        // worker is set before the thread starts, so the loop's first check already finds the
        // thread in worker.
        Thread thread = new Thread(this::run, "sms-link");
        synchronized (this) {
            worker = thread;
        }
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        // worker is already null at this point, so a late status() from the old thread is refused
        // and cannot set connected back to true.
        prefs(this).edit().putBoolean("connected", false).apply();
    }

    private synchronized void stopWorker() {
        Thread thread = worker;
        worker = null;
        // interrupt() wakes a worker sleeping in backoff; a worker blocked in a request is freed
        // by the disconnect below.
        if (thread != null) thread.interrupt();
        HttpURLConnection connection = open;
        // Closing the connection ends a sync the homeserver is holding open; it is network I/O, so not on the main thread.
        if (connection != null) new Thread(connection::disconnect).start();
    }

    /** Records what happened, unless this worker has been replaced or stopped meanwhile. */
    private synchronized boolean status(Thread self, boolean connected, String error) {
        // Compared by identity: a worker from an earlier start gets false here and returns, so it
        // never overwrites a newer worker's status.
        if (worker != self) return false;
        SharedPreferences.Editor edit = prefs(this).edit().putBoolean("connected", connected);
        if (error == null) {
            edit.remove("error");
        } else {
            edit.putString("error", error);
        }
        edit.apply();
        return true;
    }

    private void run() {
        Thread self = Thread.currentThread();
        // While since is null, the pass checks whoami and runs an initial sync; after that, each
        // sync continues from next_batch.
        String since = null;
        // Backoff in ms: 5 s after the first failure, then 10, 20, 40, 80 and 160 s, then capped
        // at 300 s; any success resets it to 5 s.
        long backoff = 5000;
        while (worker == self) {
            // The preferences are read again on every pass, so changed values take effect without
            // a new worker.
            SharedPreferences prefs = prefs(this);
            String homeserver = prefs.getString("homeserver", "");
            String user = prefs.getString("user", "");
            String token = prefs.getString("token", "");
            String device = "device_id=" + Uri.encode(prefs.getString("device", ""));
            try {
                if (since == null) {
                    JSONObject me = get(homeserver + "/_matrix/client/v3/account/whoami?" + device, token);
                    if (!user.equals(me.optString("user_id"))) {
                        throw new Refused("The token belongs to " + me.optString("user_id"));
                    }
                    status(self, true, null);
                }
                // With a 30000 ms timeout, the server may hold the request open for up to 30 s
                // when there is nothing new.
                JSONObject sync = get(homeserver + "/_matrix/client/v3/sync?timeout=" + SYNC_TIMEOUT_MS + "&" + device
                    + (since == null ? "" : "&since=" + Uri.encode(since)), token);
                // A missing next_batch throws JSONException, which is handled like a network error
                // and backs off.
                since = sync.getString("next_batch");
                status(self, true, null);
                backoff = 5000;
            } catch (Refused e) {
                Log.w(TAG, "homeserver refused the link: " + e.getMessage());
                // Only the current worker stops the service; a replaced worker just returns.
                if (status(self, false, e.getMessage())) stopSelf();
                return;
            } catch (IOException | JSONException e) {
                if (!status(self, false, e.getMessage() == null ? e.toString() : e.getMessage())) return;
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException stopped) {
                    return;
                }
                backoff = Math.min(backoff * 2, 5 * 60 * 1000);
            }
        }
    }

    private JSONObject get(String url, String token) throws IOException, JSONException, Refused {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        open = connection;
        try {
            connection.setConnectTimeout(15000);
            // Read timeout: 30000 + 15000 = 45000 ms, 15 s more than the server may hold a sync,
            // so a normal long poll does not time out.
            connection.setReadTimeout(SYNC_TIMEOUT_MS + 15000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int code = connection.getResponseCode();
            // For codes of 400 and above, the body is in the error stream, which can be null;
            // read() turns null into "".
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code == 401 || code == 403) {
                // A body that does not start with "{" gives, for example, "HTTP 403: " with an
                // empty error text. A body that starts with "{" but does not parse throws
                // JSONException and is retried instead.
                JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                throw new Refused(error.optString("errcode", "HTTP " + code) + ": " + error.optString("error"));
            }
            if (code != 200) throw new IOException("HTTP " + code);
            return new JSONObject(text);
        } finally {
            // open is cleared before the disconnect, so stopWorker never disconnects a request
            // that has already finished.
            open = null;
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            // The text is decoded once at the end, so a multi-byte UTF-8 character split across
            // two reads stays intact.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
