// Stands in for firebase-common's DefaultHeartBeatController; Firebase is not on the class path.
package heartbeat;

import inject.ComponentProvider;

public class HeartbeatController implements HeartbeatProvider {
	public ComponentProvider storageProvider;
}
