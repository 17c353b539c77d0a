package app.ixvavex;

import android.content.BroadcastReceiver;

/**
 * Abstract; createResultSender addresses its session-status broadcasts to this class.
 */
public abstract class InstallResultReceiver extends BroadcastReceiver {}
