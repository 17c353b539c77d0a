/*
 * Handles the platform's broadcast for a finished MMS send or download. It reads the result code,
 * data URI and PDU path at once, then does the work in a background task. A send result goes to
 * SmsOps.sent. A successful download's PDU bytes go to SmsOps.storeDownloaded.
 */
package app.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import java.io.File;
import java.nio.file.Files;

/**
 * The outcome of the app's own sends and MMS downloads, reported by the platform through the
 * pending intents SmsOps hands it. The PDU file of the transfer is removed either way.
 */
public final class SmsResultReceiver extends SmsReceiverBase {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Everything the task needs is captured here, inside onReceive, because getResultCode
        // refers to the broadcast being delivered and the lambda runs later.
        int result = getResultCode();
        Uri row = intent.getData();
        String file = intent.getStringExtra(SmsOps.EXTRA_FILE);
        Context app = context.getApplicationContext();
        runAsync("MMS transfer", () -> {
            try {
                if (SmsOps.ACTION_SENT.equals(intent.getAction())) {
                    SmsOps.sent(app, row, result);
                } else if (SmsOps.ACTION_DOWNLOADED.equals(intent.getAction())) {
                    // A failed download leaves the MMS pending, to be tried again.
                    if (result != Activity.RESULT_OK) throw new IllegalStateException("MMS download failed: " + result);
                    SmsOps.storeDownloaded(app, row, Files.readAllBytes(new File(file).toPath()));
                }
            } finally {
                // The throw for a failed download still reaches this block, so the PDU file is
                // deleted and a refresh is asked for on every path.
                if (file != null) new File(file).delete();
                SmsPlugin.refreshSoon();
            }
        });
    }
}
