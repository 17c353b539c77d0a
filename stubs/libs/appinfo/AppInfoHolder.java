// Stands in for Firebase Messaging's Metadata (Play services and app versions); Firebase is not on the class path.
package appinfo;

import android.content.pm.PackageInfo;

public class AppInfoHolder {
	public int gmsVersionCode;
	public Object appVersionName;

	public PackageInfo getPackageInfo(String packageName) {
		return null;
	}

	public String getAppVersionCode() {
		return null;
	}

	public void populateAppVersionInfo() {}
}
