// Stands in for GMS cloudmessaging's metadata (Play services version, IID implementation); GMS is not on the class path.
package metadata;

public interface VersionInfo {
	int getVersionCode();

	int getImplementationType();
}
