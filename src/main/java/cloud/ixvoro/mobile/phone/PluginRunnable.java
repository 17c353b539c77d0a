package cloud.ixvoro.mobile.phone;

import com.getcapacitor.PluginCall;

/**
 * Mode 0 runs the contacts task. Fields are cast per mode, so the constructor arguments must have
 * the matching types.
 */
public final class PluginRunnable implements Runnable {
	public final int mode;
	public final Object target;
	public final Object extra;
	public final int index;
	public final Object callback;

	public PluginRunnable(final Object target, final Object extra, final int index, final Object callback, final int mode) {
		this.mode = mode;
		this.target = target;
		this.extra = extra;
		this.index = index;
		this.callback = callback;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				PhonePlugin.runContacts((PhonePlugin) this.target, (java.lang.String) this.extra, this.index, (PluginCall) this.callback);
				break;
			}
		}
	}
}
