// Stands in for the play-services-base pending telemetry call whose args com.getcapacitor.a_2.callService reads; GMS is not on the class path.
package requests;

public class PendingCall {
    public Object args;
}
