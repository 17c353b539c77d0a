// Stands in for firebase-common's HeartBeatInfo.HeartBeat codes (1 none, 3 global); Firebase is not on the class path.
package logging;

public final class ClientLogType {
	public static int getCode(int heartbeat) {
		return heartbeat;
	}
}
