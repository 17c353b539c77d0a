// Stands in for firebase-common's HeartBeatInfoStorage; Firebase is not on the class path.
package heartbeat;

import android.os.Handler;

public class HeartbeatStorage {
	public static final String DEFAULT_KEY = "fire-global";
	public Handler queue;

	public boolean shouldSendHeartbeat(String key, long millis) {
		return false;
	}

	public String formatDate(long millis) {
		return null;
	}
}
