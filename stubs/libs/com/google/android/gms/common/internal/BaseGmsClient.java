// Stands in for play-services-base's BaseGmsClient (its lock, connection state, service and isConnected()), which com.getcapacitor.SharedHolder.callService reads; GMS is not on the class path.
package com.google.android.gms.common.internal;

import android.os.IInterface;

public class BaseGmsClient {
    public final Object lock = new Object();
    public int connectionState;
    public IInterface service;

    public boolean isConnected() {
        return false;
    }
}
