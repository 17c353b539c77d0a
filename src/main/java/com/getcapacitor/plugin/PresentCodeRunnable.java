package com.getcapacitor.plugin;

import com.getcapacitor.PluginCall;

import cloud.ixvoro.mobile.wallet.WalletPlugin;

/** Deferred action chosen by kind: 2 = WalletPlugin.presentCode's window change on the UI thread. */
public final class PresentCodeRunnable implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final boolean d;

    public PresentCodeRunnable(int kind, Object a, Object b, boolean z) {
        this.a = kind;
        this.b = a;
        this.c = b;
        this.d = z;
    }

    @Override
    public void run() {
        switch (a) {
            case 2:
                WalletPlugin.presentForCall((WalletPlugin) b, d, (PluginCall) c);
                break;
            default:
                throw new IllegalStateException("kind " + a);
        }
    }
}
