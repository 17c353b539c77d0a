// Stands in for Firebase datatransport's EventInternal, which AutofillSession's event-builder role builds; datatransport is not on the class path.
package autofill.session;

import java.util.HashMap;

public class TransportEvent {
	public TransportEvent(String transportName, Integer code, TransportPayload payload, Long eventMillis,
		Long uptimeMillis, HashMap metadata) {}
}
