// Stands in for Firebase datatransport's EncodedPayload, which AutofillSession's event-builder role holds; datatransport is not on the class path.
package datatransport;

public class EncodedPayload {
}
