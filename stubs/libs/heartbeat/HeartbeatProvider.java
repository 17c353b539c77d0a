// Stands in for firebase-common's HeartBeatInfo; Firebase is not on the class path.
package heartbeat;

public interface HeartbeatProvider {
}
