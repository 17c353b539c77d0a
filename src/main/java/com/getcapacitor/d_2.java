package com.getcapacitor;

public final class d_2 implements Runnable {
    public final int kind;
    public final f plugin;

    public d_2(f plugin, int mode) {
        this.kind = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        f plugin = this.plugin;
        // Both kinds do the same thing: load e into k.
        switch (this.kind) {
            case 0:
                plugin.k.loadUrl(plugin.e);
                break;
            default:
                plugin.k.loadUrl(plugin.e);
                break;
        }
    }
}
