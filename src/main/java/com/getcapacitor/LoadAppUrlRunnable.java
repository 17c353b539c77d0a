package com.getcapacitor;

public final class LoadAppUrlRunnable implements Runnable {
    public final int kind;
    public final Bridge plugin;

    public LoadAppUrlRunnable(Bridge plugin, int mode) {
        this.kind = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        Bridge plugin = this.plugin;
        // Both kinds do the same thing: load the app URL into the web view.
        switch (this.kind) {
            case 0:
                plugin.getWebView().loadUrl(plugin.getAppUrl());
                break;
            default:
                plugin.getWebView().loadUrl(plugin.getAppUrl());
                break;
        }
    }
}
