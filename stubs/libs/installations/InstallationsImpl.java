// Stands in for Firebase Installations' FirebaseInstallationsApi (getToken, getId); Firebase is not on the class path.
package installations;

import tasks.Task;

public interface InstallationsImpl {
	Task getToken();

	Task getId();
}
