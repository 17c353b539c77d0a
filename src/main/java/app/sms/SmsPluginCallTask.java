package app.sms;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.getcapacitor.g0_2;

public final class SmsPluginCallTask implements Runnable {
    public final SmsPlugin plugin;
    public final g0_2 call;
    public final int mode;

    public SmsPluginCallTask(SmsPlugin plugin, g0_2 call, int mode) {
        this.plugin = plugin;
        this.call = call;
        this.mode = mode;
    }

    /**
     * Mode 0 reports blocked items and mode 1 lists threads. Any other mode value runs the
     * can-block check.
     */
    @Override
    public final void run() {
        if (mode == 0) {
            SmsPlugin.runBlocked(plugin, call);
        } else if (mode != 1) {
            SmsPlugin.runCanBlock(plugin, call);
        } else {
            SmsPlugin.runThreads(plugin, call);
        }
    }
}
