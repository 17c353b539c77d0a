// Stands in for Capacitor's MessageHandler (its private Cordova plugin manager), which com.getcapacitor.DeferredRunnable mode 0 calls.
package com.getcapacitor;

import org.apache.cordova.PluginManager;

public class MessageHandlerStandIn {
    public PluginManager cordovaPluginManager;
}
