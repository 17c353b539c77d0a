// Stands in for Capacitor's MessageHandler (its private Cordova plugin manager), which com.getcapacitor.a0_2 mode 0 calls.
package com.getcapacitor;

import org.apache.cordova.PluginManager;

public class MessageHandlerStandIn {
    public PluginManager cordovaPluginManager;
}
