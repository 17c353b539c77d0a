/*
 * Exposes three calls to the web layer through Capacitor under the name IxvoroNotify: openSettings
 * opens the system screen for this app's notifications, refresh queues a background sync through
 * NotifyWorker.enqueueSync, and status returns whether notifications are permitted as the boolean
 * enabled.
 */
package cloud.ixvoro.mobile.notify;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.JSObject;

import app.support.NotificationUtils;

@CapacitorPlugin(name = "IxvoroNotify")
public class NotifyPlugin extends Plugin {

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent;
        // From API 26 the notification settings page for this package opens directly; older
        // releases get the general app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException exception) {
            call.reject("Cannot open the settings", "UNAVAILABLE");
        }
    }

    @PluginMethod
    public void refresh(PluginCall call) {
        NotifyWorker.enqueueSync(getContext());
        // Resolves once the request is queued or skipped by the 20-second throttle, without
        // waiting for the sync to run.
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("enabled", NotificationUtils.areNotificationsPermitted(getContext()));
        call.resolve(ret);
    }
}
