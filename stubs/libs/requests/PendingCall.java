// Stands in for the play-services-base pending telemetry call whose args com.getcapacitor.SharedHolder.callService reads; GMS is not on the class path.
package requests;

public class PendingCall {
    public Object args;
}
