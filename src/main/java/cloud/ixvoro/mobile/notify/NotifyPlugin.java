package cloud.ixvoro.mobile.notify;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.y_2;

import app.support.NotificationUtils;

@CapacitorPlugin(name = "IxvoroNotify")
public class NotifyPlugin extends Plugin {

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent;
        // Android O and later can open this app's notification settings page directly. Earlier
        // versions only offer the app details page, which is addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        // When no activity handles the intent, startActivity throws. The call is then rejected
        // with UNAVAILABLE instead of the exception escaping the plugin method.
        try {
            getActivity().startActivity(intent);
            call.i();
        } catch (RuntimeException exception) {
            call.h("Cannot open the settings", "UNAVAILABLE", null);
        }
    }

    @PluginMethod
    public void refresh(PluginCall call) {
        // enqueueSync applies its own 20-second throttle, so repeated refreshes inside that window
        // queue nothing new.
        NotifyWorker.enqueueSync(getContext());
        call.i();
    }

    @PluginMethod
    public void status(PluginCall call) {
        y_2 ret = new y_2();
        ret.h("enabled", NotificationUtils.areNotificationsPermitted(getContext()));
        call.j(ret);
    }
}
