// Stands in for firebase-common's heartbeat task that stores the day's date; Firebase is not on the class path.
package storage;

import heartbeat.HeartbeatStorage;

public class StorageTask implements Runnable {
	public StorageTask(int kind, HeartbeatStorage storage, String date) {}

	/**
	 * Stores nothing, unlike firebase-common's heartbeat task.
	 */
	@Override
	public void run() {}
}
