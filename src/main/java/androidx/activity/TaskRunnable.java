package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;

import animation.FadeController;
import animation.FadeListener;

import launchers.LauncherEntry;

import observers.CallbackHolder;
import observers.CodeValueCallback;

/**
 * Runs one of several actions chosen by kind. The meaning of index depends on kind: a request
 * code, an observer argument or a duration in milliseconds.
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
            case 0: {
                ActivityResultRegistryStandIn registry = (ActivityResultRegistryStandIn) this.payload;
                Object result = ((SynchronousResult) this.extra).getValue();
                String key = (String) registry.rcToKey.get(this.index);
                // A request code with no key is ignored.
                if (key != null) {
                    LauncherEntry entry = (LauncherEntry) registry.keyToCallback.get(key);
                    // With no callback, the result is parked in parsedPendingResults under the key.
                    if ((entry != null ? entry.callback : null) == null) {
                        registry.pendingResults.remove(key);
                        registry.parsedPendingResults.put(key, result);
                    } else {
                        ActivityResultCallback callback = entry.callback;
                        // Delivered only if the key was still in launchedKeys; remove both checks and
                        // consumes it, so a result goes out at most once.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onActivityResult(result);
                        }
                    }
                }
                return;
            }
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
            case 3: {
                ((CodeValueCallback) ((CallbackHolder) this.payload).delegate).onChanged(this.index, this.extra);
                return;
            }
            default: {
                FadeController controller = (FadeController) this.payload;
                FadeListener listener = (FadeListener) this.extra;
                View background = controller.backgroundView;
                // Both views fade linearly from 1 to 0 over index milliseconds, so 300 fades for
                // 0.3 s. Alpha is set to 1 first so the fade starts fully visible.
                int duration = this.index;
                // The background view is optional.
                if (background != null) {
                    background.setAlpha(1.0F);
                    controller.backgroundView.animate().alpha(0.0F).setInterpolator(new LinearInterpolator()).setDuration(duration).start();
                }

                controller.view.setAlpha(1.0F);
                controller.view.animate()
                        .alpha(0.0F)
                        .setInterpolator(new LinearInterpolator())
                        .setDuration(duration)
                        .setListener(listener)
                        .start();
                return;
            }
        }
    }
}
