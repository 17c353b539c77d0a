// Stands in for GMS cloudmessaging's MessengerIpcClient; GMS is not on the class path.
package cloudmessaging;

import android.content.Context;

import tasks.Task;

public class MessageRequestQueue {
	public int nextRequestId;

	public static MessageRequestQueue getInstance(Context context) {
		return new MessageRequestQueue();
	}

	public Task send(MessageRequest request) {
		return new Task();
	}
}
