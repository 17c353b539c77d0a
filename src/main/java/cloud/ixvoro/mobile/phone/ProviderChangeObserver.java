package cloud.ixvoro.mobile.phone;

import android.os.Handler;

import cloud.ixvoro.mobile.sms.SmsPlugin;

import com.getcapacitor.Plugin;

/**
 * Every kind expects an SmsPlugin target (PhonePlugin watches the call log with its own observer).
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
			default: {
				final var plugin = (SmsPlugin) this.target;
				SmsPlugin.getMain(plugin).removeCallbacks(SmsPlugin.getChanged(plugin));
				// SMS changes use a 400 ms window.
				SmsPlugin.getMain(plugin).postDelayed(SmsPlugin.getChanged(plugin), 400L);
			}
		}
	}
}
