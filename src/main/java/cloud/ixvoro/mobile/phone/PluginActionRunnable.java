/*
 * Runs one PhonePlugin handler chosen by mode: 0 status, 1 SIMs, 2 permissions done, 3 role done.
 */
package cloud.ixvoro.mobile.phone;

import com.getcapacitor.PluginCall;

public final class PluginActionRunnable implements Runnable {
	public final int mode;
	public final PhonePlugin plugin;

	public final PluginCall call;

	public PluginActionRunnable(final int mode, final PhonePlugin plugin, final PluginCall call) {
		this.mode = mode;
		this.plugin = plugin;
		this.call = call;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				PhonePlugin.runStatus(plugin, call);
				break;
			}
			case 1: {
				PhonePlugin.runSims(plugin, call);
				break;
			}
			case 2: {
				PhonePlugin.runPermissionsDone(plugin, call);
				break;
			}
			case 3: {
				PhonePlugin.runRoleDone(plugin, call);
				break;
			}
			// Any other mode, including negative ones, marks calls seen.
			default: {
				PhonePlugin.runMarkCallsSeen(plugin, call);
				break;
			}
		}
	}

}
