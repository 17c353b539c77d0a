// Stands in for the intent-fallback continuation inside GMS cloudmessaging's Rpc.send; GMS is not on the class path.
package cloudmessaging;

import android.os.Bundle;

public class IntentFallbackContinuation {
	public IntentFallbackContinuation(MessagingClient client, Bundle bundle) {}
}
