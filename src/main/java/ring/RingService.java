/*
 * Runs the ring connection as a foreground service. onStartCommand reads the registration from the
 * prefs and starts one worker thread, connect long-polls the sync endpoint on it, and ring posts a
 * full-screen notification for each ring received. The worker field alone owns the loop:
 * stopWorker clears it and interrupts, and every step that writes state first checks current(), so
 * a replaced or stopped thread exits without overwriting the status. The sync position is kept per
 * user in RingSession.
 */
package ring;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import app.passkey.PasskeyUtils;

import com.ixvoro.pass.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the ring connection while a registration is stored and enabled: long-polls the homeserver's ring sync as the
 * stored user, with the stored key and device id, records "connected" and "error" in the ring prefs (what
 * RingPlugin.status reports) and shows each incoming ring as a full-screen notification.
 */
public class RingService extends Service {

	/**
	 * The minimum-importance channel carries the ongoing service notification; the high-importance
	 * one carries incoming rings.
	 */
	static final String CHANNEL = "ring_service";
	static final String CALLS = "ring_calls";
	// How long the homeserver may hold a sync open when it has nothing to send.
	static final int POLL_MS = 30000;

	/**
	 * Volatile because the main thread swaps and reads these while the worker thread checks and
	 * sets them.
	 */
	private volatile Thread worker;
	/**
	 * The connection in flight, kept so stopWorker can cut a long poll that would otherwise block
	 * until its read timeout.
	 */
	private volatile HttpURLConnection open;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.ring_service_channel), NotificationManager.IMPORTANCE_MIN));
		nm.createNotificationChannel(new NotificationChannel(CALLS, getString(R.string.ring_calls_channel), NotificationManager.IMPORTANCE_HIGH));
		startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_ixvoro)
			.setContentTitle(getString(R.string.ring_service_text)).setOngoing(true).build());
		// A new start (another registration) replaces the running connection.
		stopWorker();
		SharedPreferences p = PasskeyUtils.getPrefs(this);
		String homeserver = p.getString("homeserver", null), user = p.getString("user", null), key = p.getString("key", null);
		// enabled counts as true when it was never set; a missing homeserver, user or key stops
		// the service and asks the system not to restart it.
		if (!p.getBoolean("enabled", true) || homeserver == null || user == null || key == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String device = PasskeyUtils.getDeviceId(this);
		Thread t = new Thread(() -> connect(homeserver, user, key, device), "ring");
		worker = t;
		t.start();
		// Sticky: if the system kills the service it restarts it, and onStartCommand reads the
		// prefs again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopWorker();
		// connected is reset here because, after stopWorker, the old worker no longer records
		// anything.
		PasskeyUtils.getPrefs(this).edit().putBoolean("connected", false).apply();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopWorker() {
		Thread t = worker;
		// Clearing worker before interrupting makes current() false for the old thread, which then
		// leaves its loop at the next check.
		worker = null;
		if (t != null) t.interrupt();
		HttpURLConnection c = open;
		// Closing the socket is network I/O: not on the main thread.
		if (c != null) new Thread(c::disconnect).start();
	}

	private boolean current() {
		return worker == Thread.currentThread();
	}

	// Sync loop: each answer marks the connection up and carries the rings since the kept position. The first sync of a
	// connection is answered at once, later ones are held open until a ring comes. A refused user or key ends the
	// service; other failures are retried with a growing pause (2 s doubling to 1 min).
	private void connect(String homeserver, String user, String key, String device) {
		long pause = 0;
		// hold is the timeout asked of the server: 0 on the first sync and after any failure,
		// POLL_MS once a sync has succeeded.
		int hold = 0;
		while (current()) {
			try {
				String since = RingSession.since(this, user);
				Uri.Builder url = Uri.parse(homeserver + "/_ring/v1/sync").buildUpon()
					.appendQueryParameter("user", user).appendQueryParameter("device", device)
					.appendQueryParameter("timeout", String.valueOf(hold));
				if (since != null) url.appendQueryParameter("since", since);
				HttpURLConnection c = (HttpURLConnection) new URL(url.build().toString()).openConnection();
				open = c;
				c.setConnectTimeout(15000);
				// The read timeout is 45,000 ms: the 30 s the server may hold the request plus a
				// 15 s margin, so a held poll is not taken for a dead connection.
				c.setReadTimeout(POLL_MS + 15000);
				c.setRequestProperty("Authorization", "Bearer " + key);
				int code = c.getResponseCode();
				if (code == 401 || code == 403) {
					String text = read(c.getErrorStream());
					// The error body is parsed only when it looks like JSON; otherwise, or when it
					// has no error field, the message is "HTTP 401" or "HTTP 403".
					String error = (text.startsWith("{") ? new JSONObject(text) : new JSONObject()).optString("error", "HTTP " + code);
					// A thread that was replaced meanwhile must not stop the service its successor
					// now runs.
					if (current()) {
						record(false, error);
						stopSelf();
					}
					return;
				}
				if (code != 200) throw new IOException("HTTP " + code);
				JSONObject body = new JSONObject(read(c.getInputStream()));
				// Checked after the long read: a thread stopped while it waited drops the answer
				// instead of marking the connection up or moving the position.
				if (!current()) return;
				record(true, null);
				pause = 0;
				hold = POLL_MS;
				JSONArray rings = body.optJSONArray("rings");
				for (int i = 0; rings != null && i < rings.length(); i++) ring(rings.getJSONObject(i));
				// The position moves only after every ring in the answer has been shown; without
				// next, the old position stays.
				RingSession.keep(this, user, body.optString("next", since));
			} catch (Exception e) {
				if (!current()) return;
				record(false, e.getMessage() != null ? e.getMessage() : e.toString());
				hold = 0;
				// Backoff: 0 becomes 2,000, then 4,000, 8,000 and so on, 64,000 is capped to
				// 60,000, and a success resets it to 0.
				pause = Math.min(60000, Math.max(2000, pause * 2));
				try {
					Thread.sleep(pause);
				} catch (InterruptedException stopped) {
					return;
				}
			}
		}
	}

	private void record(boolean connected, String error) {
		SharedPreferences.Editor edit = PasskeyUtils.getPrefs(this).edit().putBoolean("connected", connected);
		(error == null ? edit.remove("error") : edit.putString("error", error)).apply();
	}

	// An incoming ring: the app's screen over the lock screen, as a full-screen call notification.
	private void ring(JSONObject ring) {
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Every ring uses request code 0, so all of them share one PendingIntent to the launch
		// activity.
		PendingIntent screen = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(this, CALLS).setSmallIcon(R.drawable.ic_stat_ixvoro)
			.setContentTitle(ring.optString("name", ring.optString("from")))
			.setContentText(getString(R.string.ring_incoming))
			.setCategory(Notification.CATEGORY_CALL)
			.setContentIntent(screen)
			.setFullScreenIntent(screen, true)
			.setAutoCancel(true)
			.build();
		// The tag and the hash of the ring id form the notification key: the same ring shown twice
		// replaces itself, and a ring without an id hashes "" to 0.
		getSystemService(NotificationManager.class).notify("ring", ring.optString("id").hashCode(), n);
	}

	private static String read(InputStream in) throws IOException {
		// A missing stream, which getErrorStream can return, reads as an empty JSON object.
		if (in == null) return "{}";
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}
}
