/*
 * Loads the bridge's app URL into its web view when run. The kind chosen at construction does not
 * change the result.
 */
package com.getcapacitor;

public final class LoadAppUrlRunnable implements Runnable {
    public final int kind;
    public final Bridge bridge;

    public LoadAppUrlRunnable(Bridge bridge, int mode) {
        this.kind = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        Bridge bridge = this.bridge;
        // Both kinds do the same thing: load the app URL into the web view.
        switch (this.kind) {
            case 0:
                // The URL is read from the bridge when run executes, not when the runnable is
                // built.
                bridge.getWebView().loadUrl(bridge.getAppUrl());
                break;
            default:
                bridge.getWebView().loadUrl(bridge.getAppUrl());
                break;
        }
    }
}
