// Stands in for Firebase datatransport's EventInternal, which AutofillSession's event-builder role builds; datatransport is not on the class path.
package datatransport;

import java.util.HashMap;

public class EventInternal {
	public EventInternal(String transportName, Integer code, EncodedPayload payload, Long eventMillis,
		Long uptimeMillis, HashMap metadata) {}
}
