// Stands in for GMS cloudmessaging's two-way request; GMS is not on the class path.
package cloudmessaging;

import android.os.Bundle;

public class MessageRequest {
	public MessageRequest(int id, int what, Bundle data, int kind) {}
}
