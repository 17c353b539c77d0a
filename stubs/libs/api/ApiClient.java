// Stands in for a play-services-base API client as com.getcapacitor.SharedHolder.callService takes it; GMS is not on the class path.
package api;

public interface ApiClient {
}
