/*
 * Forwards every task update from StoreManager to StorePlugin.notifyJobState, passing along the
 * plugin this listener was built with.
 */
package app.ixvavex;

import cloud.ixvoro.mobile.store.StorePlugin;

public final class PluginTaskListener implements InstallStatusListener {

    public final StorePlugin plugin;

    public PluginTaskListener(StorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onTaskUpdated(StoreTask task) {
        StorePlugin.notifyJobState(plugin, task);
    }
}
