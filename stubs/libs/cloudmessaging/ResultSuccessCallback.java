// Stands in for the result continuation inside GMS cloudmessaging's Rpc.send; GMS is not on the class path.
package cloudmessaging;

public final class ResultSuccessCallback {
	public static final ResultSuccessCallback INSTANCE = new ResultSuccessCallback();
}
