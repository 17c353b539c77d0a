// Stands in for Capacitor's MessageHandler under its shipped name (its private Cordova plugin manager c, whose exec is a), which com.getcapacitor.DeferredRunnable mode 0 calls.
package com.getcapacitor;

public class b0_2 {
    public PluginManager c;

    public interface PluginManager {
        void a(String service, String action, String callbackId, String arguments);
    }
}
