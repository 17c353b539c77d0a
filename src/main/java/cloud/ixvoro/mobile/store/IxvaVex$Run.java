package cloud.ixvoro.mobile.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import org.json.JSONException;

import app.ixvavex.StoreUpdateHelper;

/**
 * Runs one background update check through
 * {@link StoreUpdateHelper#checkForUpdates} while auto-update is enabled.
 * Network errors are retried while fewer than three attempts have run.
 */
public final class IxvaVex$Run extends Worker {

    public IxvaVex$Run(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences("ixvoro_store_updates", Context.MODE_PRIVATE);
        // The same preference file and default as StorePlugin, so a never-set flag means enabled.
        if (!prefs.getBoolean("enabled", true)) {
            return Result.success(); // auto-update is turned off
        }

        try {
            StoreUpdateHelper.checkForUpdates(context);
            return Result.success();
        } catch (IOException networkError) {
            // The count starts at 0: runs 0, 1 and 2 retry, and run 3 gives up. Parse and runtime
            // errors are never retried.
            return getRunAttemptCount() < 3
                ? Result.retry() : Result.success();
        } catch (JSONException | RuntimeException parseError) {
            return Result.success();
        }
    }

}
