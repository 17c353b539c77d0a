/*
 * Exposes two plugin methods to the web layer: presentCode sets the window to full brightness with
 * keep-screen-on, or back to system defaults, and takeImports drains the static ImportQueue into a
 * list of files plus a skipped count. In this file, every read or write of the queue's listener,
 * pending list and skipped counter holds the ImportQueue class lock. load installs a listener and
 * handleOnDestroy clears it. The "imports" event carries no data; the web layer then fetches the
 * entries with takeImports.
 */
package cloud.ixvoro.mobile.wallet;

import trust.PluginTrust;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.capacitorjs.plugins.pushnotifications.SharedCallback;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.plugin.PresentCodeRunnable;

import java.util.ArrayList;

import inbox.ImportEntry;
import inbox.ImportQueue;

import org.json.JSONArray;

import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for the wallet: raises the screen brightness while a code is shown and
 * hands queued file imports to the web layer.
 */
@CapacitorPlugin(name = "IxvoroWallet")
public class WalletPlugin extends Plugin {

    @Override
    public void load() {
        // Registers for new imports and signals any that were queued before the plugin loaded.
        SharedCallback listener = new SharedCallback(13, this);
        synchronized (ImportQueue.class) {
            ImportQueue.listener = listener;
        }
        boolean hasPending;
        synchronized (ImportQueue.class) {
            // A positive skipped count alone also triggers the event, so the web layer learns
            // about skipped imports even when pending is empty.
            hasPending = !ImportQueue.pending.isEmpty() || ImportQueue.skipped > 0;
        }
        if (hasPending) {
            // The final true keeps the event for web listeners that attach later.
            notifyListeners("imports", new JSObject(), true);
        }
    }

    @PluginMethod
    public void presentCode(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        // A missing "on" value defaults to false, and Boolean.TRUE.equals turns a null into false
        // as well.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", Boolean.FALSE));
        // Window changes have to run on the UI thread.
        getActivity().runOnUiThread(new PresentCodeRunnable(2, this, call, on));
    }

    /** Full brightness and keep-screen-on while a code is shown; system defaults otherwise. */
    public static void present(Activity activity, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float brightness = on ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // Attributes are only written back when the brightness actually changes.
        if (params.screenBrightness != brightness) {
            params.screenBrightness = brightness;
            window.setAttributes(params);
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @PluginMethod
    public void takeImports(PluginCall call) {
        if (!PluginTrust.allows(this, call)) return;
        ArrayList<ImportEntry> entries;
        int skipped;
        synchronized (ImportQueue.class) {
            // The copy and the reset happen under one lock. Entries queued afterwards wait for the
            // next call, and no entry is returned twice.
            entries = new ArrayList<>(ImportQueue.pending);
            skipped = ImportQueue.skipped;
            ImportQueue.pending.clear();
            ImportQueue.skipped = 0;
        }
        JSONArray files = new JSArray();
        for (ImportEntry entry : entries) {
            JSObject file = new JSObject();
            file.put("name", entry.name);
            file.put("type", entry.type);
            file.put("data", entry.data);
            files.put(file);
        }
        JSObject result = new JSObject();
        result.put("files", files);
        // The count is reported once here, because it is reset to zero above.
        result.put("skipped", skipped);
        call.resolve(result);
    }

    @Override
    public void handleOnDestroy() {
        synchronized (ImportQueue.class) {
            // Once cleared, the queue no longer refers to this destroyed plugin.
            ImportQueue.listener = null;
        }
    }

    public static void dispatchImports(WalletPlugin plugin) {
        plugin.notifyImports();
    }

    public static void presentForCall(WalletPlugin plugin, boolean on, PluginCall call) {
        plugin.presentOnUiThread(on, call);
    }

    private void notifyImports() {
        notifyListeners("imports", new JSObject(), true);
    }

    /**
     * Resolves the call only after the window has been updated.
     */
    private void presentOnUiThread(boolean on, PluginCall call) {
        present(getActivity(), on);
        call.resolve();
    }
}
