package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cloud.ixvoro.mobile.store.StorePlugin;

/**
 * Broadcast receiver a plugin registers while it is loaded, chosen by kind.
 * Kind 2: package added, replaced or removed, sent to the store page (StorePlugin).
 */
public final class PluginReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public PluginReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 2:
                Uri data = intent.getData();
                String id = data == null ? null : data.getSchemeSpecificPart();
                if (id == null) return;
                String change = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? "added"
                    : Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) ? "replaced" : "removed";
                StorePlugin.notifyPackageChange((StorePlugin) owner, id, change);
                break;
            default:
                break;
        }
    }
}
