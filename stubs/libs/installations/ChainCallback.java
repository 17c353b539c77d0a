// Stands in for the continuation of Firebase Messaging's GmsRpc.extractResponseWhenComplete; Firebase is not on the class path.
package installations;

public class ChainCallback {
	public ChainCallback(Object rpc) {}
}
