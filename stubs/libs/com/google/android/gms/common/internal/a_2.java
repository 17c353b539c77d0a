// Stands in for play-services-base's BaseGmsClient (lock f, connection state m, service j, isConnected a()), which com.getcapacitor.SharedHolder.callService reads; GMS is not on the class path.
package com.google.android.gms.common.internal;

import android.os.IInterface;

public class a_2 {
    public final Object f = new Object();
    public int m;
    public IInterface j;

    public boolean a() {
        return false;
    }
}
