// Stands in for the IClientTelemetryService binder proxy (descriptor and remote binder) that com.getcapacitor.SharedHolder.callService writes to; GMS is not on the class path.
package clientapi;

import android.os.IBinder;

public class ServiceProxy {
    public String descriptor;
    public IBinder remote;
}
