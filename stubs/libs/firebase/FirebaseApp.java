// Stands in for Firebase's FirebaseApp (name, options, checkNotDeleted), read by AutofillSession's FCM request role; Firebase is not on the class path.
package firebase;

public class FirebaseApp {
	public static final class Options {
		public String applicationId;
	}

	public Options options;
	public String name;

	public void checkNotDeleted() {}
}
