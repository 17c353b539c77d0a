package cloud.ixvoro.mobile.phone;

import android.os.Handler;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.getcapacitor.Plugin;

/**
 * Kind 0 expects a PhonePlugin target, any other kind an SmsPlugin.
 */
public final class ProviderChangeObserver extends android.database.ContentObserver {
	public final int kind;
	public final Plugin target;

	public ProviderChangeObserver(final Plugin target, final Handler handler, final int kind) {
		super(handler);
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onChange(final boolean selfChange) {
		// Coalesce bursts of provider changes into a single delayed notification.
		switch (this.kind) {
			case 0: {
				final var plugin = (PhonePlugin) this.target;
				// Removing the pending callback first restarts the window, so one notification
				// fires 300 ms after the last change in a burst.
				PhonePlugin.getMain(plugin).removeCallbacks(PhonePlugin.getChanged(plugin));
				PhonePlugin.getMain(plugin).postDelayed(PhonePlugin.getChanged(plugin), 300L);
				break;
			}
			default: {
				final var plugin = (SmsPlugin) this.target;
				SmsPlugin.getMain(plugin).removeCallbacks(SmsPlugin.getChanged(plugin));
				// SMS changes use a 400 ms window.
				SmsPlugin.getMain(plugin).postDelayed(SmsPlugin.getChanged(plugin), 400L);
			}
		}
	}
}
