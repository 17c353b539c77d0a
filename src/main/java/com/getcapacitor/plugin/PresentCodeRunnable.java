/*
 * Defers one call until the Runnable is run, for example on the UI thread. The constructor
 * captures the target, the plugin call and a flag, and run dispatches on kind.
 */
package com.getcapacitor.plugin;

import com.getcapacitor.PluginCall;

import cloud.ixvoro.mobile.wallet.WalletPlugin;

/** Deferred action chosen by kind: 2 = WalletPlugin.presentCode's window change on the UI thread. */
public final class PresentCodeRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object call;
    public final boolean flag;

    public PresentCodeRunnable(int kind, Object owner, Object call, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.call = call;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                // The casts are unchecked: owner must be a WalletPlugin and call must be a
                // PluginCall, or run throws ClassCastException.
                WalletPlugin.presentForCall((WalletPlugin) owner, flag, (PluginCall) call);
                break;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
