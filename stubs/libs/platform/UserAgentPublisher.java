// Stands in for Firebase's platforminfo.UserAgentPublisher; Firebase is not on the class path.
package platform;

public interface UserAgentPublisher {
	String getUserAgent();
}
