// Stand-in for datatransport-cct's BatchedLogRequest, the batch one upload sends.
package events;

public class EventBatch {
}
