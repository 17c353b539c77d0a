// Stands in for an unidentified library completion target, which app.auth.PluginTask kind 2 reports to.
package tasks;

import ui.PendingItem;

public interface CompletionTarget {
    void onComplete(PendingItem item, boolean flag);
}
