// Stands in for Firebase Installations' InstallationTokenResult (its token); Firebase is not on the class path.
package installations;

public class InstallationToken {
	public String token;
}
