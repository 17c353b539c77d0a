// Stands in for the play-services-base client that com.getcapacitor.SharedHolder.callService casts its ApiClient to; GMS is not on the class path.
package clientapi;

public class ServiceClient extends com.google.android.gms.common.internal.BaseGmsClient {
}
