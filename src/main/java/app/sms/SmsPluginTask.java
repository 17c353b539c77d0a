package app.sms;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.getcapacitor.g0_2;

public final class SmsPluginTask implements Runnable {
    public final SmsPlugin plugin;
    public final long threadId;
    public final g0_2 call;
    public final int mode;

    public SmsPluginTask(SmsPlugin plugin, long threadId, g0_2 call, int mode) {
        this.plugin = plugin;
        this.threadId = threadId;
        this.call = call;
        this.mode = mode;
    }

    /**
     * Mode 0 marks the thread read and mode 1 downloads. Every other mode value, not just 2, loads
     * an attachment.
     */
    @Override
    public final void run() {
        if (mode == 0) {
            SmsPlugin.runMarkRead(plugin, threadId, call);
        } else if (mode != 1) {
            SmsPlugin.runAttachment(plugin, threadId, call);
        } else {
            SmsPlugin.runDownload(plugin, threadId, call);
        }
    }
}
