// Stands in for an unidentified library item, which app.auth.PluginTask kind 2 hands to its completion target.
package ui;

public class PendingItem {
}
