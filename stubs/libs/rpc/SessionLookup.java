// Stands in for the intent-fallback continuation inside GMS cloudmessaging's Rpc.send; GMS is not on the class path.
package rpc;

import android.os.Bundle;

import cloudmessaging.MessagingClient;

public class SessionLookup {
	public SessionLookup(MessagingClient client, Bundle bundle) {}
}
