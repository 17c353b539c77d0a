// Stands in for androidx.core's ActivityRecreator.LifecycleCheckCallbacks (restricted), which DispatchRunnable kind 19 registers.
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleHook implements Application.ActivityLifecycleCallbacks {
    public LifecycleHook(Activity activity) {
    }

    public void onActivityCreated(Activity activity, Bundle state) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
