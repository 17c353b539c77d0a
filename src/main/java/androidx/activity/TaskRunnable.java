package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.ActivityResultRegistry;

/**
 * Runs one of several actions chosen by kind; index is the request code.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;

    public final Object payload;
    public final Object extra;
    public final int index;

    /**
     * index comes first here, unlike the field order.
     */
    public TaskRunnable(final int index, final int kind, final Object payload, final Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.index = index;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                ActivityResultRegistry registry = (ActivityResultRegistry) this.payload;
                IntentSender.SendIntentException e = (IntentSender.SendIntentException) this.extra;
                // The exception travels as an extra of an intent with the INTENT_SENDER_REQUEST
                // action and is reported through dispatchResult with code 0.
                Intent savedIntent =
                        new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e);
                registry.dispatchResult(this.index, 0, savedIntent);
                return;
            }
        }
    }
}
