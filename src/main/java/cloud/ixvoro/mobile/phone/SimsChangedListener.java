/*
 * Turns subscription-change callbacks into a "sims" event with an empty payload, so listeners must
 * query the SIMs again.
 */
package cloud.ixvoro.mobile.phone;

import android.telephony.SubscriptionManager;

import com.getcapacitor.JSObject;

@SuppressWarnings("deprecation")
public final class SimsChangedListener extends SubscriptionManager.OnSubscriptionsChangedListener {
	public final PhonePlugin plugin;

	public SimsChangedListener(final PhonePlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void onSubscriptionsChanged() {
		plugin.notifyListeners("sims", new JSObject());
	}
}
