// Stands in for GMS cloudmessaging's Rpc; GMS is not on the class path.
package cloudmessaging;

import android.content.Context;
import android.os.Bundle;

import metadata.VersionInfo;
import tasks.Task;

public class MessagingClient {
	public VersionInfo versionInfo;
	public Context context;

	public Task startRpc(Bundle bundle) {
		return new Task();
	}
}
