/*
 * Checks phone permissions and default-dialer status, builds SimInfo entries for active
 * subscriptions, and maps a phone account id to a subscription id. Reads of SIM data depend on the
 * phone-state permission. SIM display names can be overridden through the "ixvoro_phone"
 * preferences under keys of the form sim.<id>.name.
 */
package cloud.ixvoro.mobile.phone;

import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/** Telephony helpers: available SIMs and the permission-gated default-dialer check. */
public abstract class PhoneHelper {

	/**
	 * Fallback tints, picked by slot index modulo the four entries.
	 */
	public static final int[] SIM_COLORS = { -14696614, -13665034, -680437, -2084753 };


	public static boolean hasPhoneStatePermission(final android.content.Context context) {
		return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}


	public static boolean hasCallLogPermission(final android.content.Context context) {
		// Call-log access requires both holding the dialer role and having READ_CALL_LOG granted.
		return isDefaultDialer(context) && androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * On Q and later, when the role manager exists and the dialer role is available, holding it decides.
	 * Otherwise the default dialer package is compared with this package.
	 */
	public static boolean isDefaultDialer(final android.content.Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			final var role = context.getSystemService(android.app.role.RoleManager.class);
			if (role != null && role.isRoleAvailable(android.app.role.RoleManager.ROLE_DIALER)) {
				return role.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER);
			}
		}
		final var manager = context.getSystemService(TelecomManager.class);
		return manager != null && context.getPackageName().equals(manager.getDefaultDialerPackage());
	}


	/**
	 * Returns an empty list when phone-state permission is missing. If a SecurityException is
	 * thrown, it returns only the entries built so far.
	 */
	public static ArrayList getSubscriptions(final android.content.Context context) {
		final var list = new ArrayList();
		if (!hasPhoneStatePermission(context)) {
			return list;
		}
		final var preferences = context.getSharedPreferences("ixvoro_phone", android.content.Context.MODE_PRIVATE);
		try {
			// Present the SIMs in their physical-slot order.
			final var manager = context.getSystemService(SubscriptionManager.class);
			List<SubscriptionInfo> subscriptions = null;
			if (manager != null) {
				subscriptions = manager.getActiveSubscriptionInfoList();
			}
			if (subscriptions != null) {
				subscriptions.sort(new SortComparator(0));
				for (final var subscription : subscriptions) {
					final var id = subscription.getSubscriptionId();
					// A negative slot index is treated as slot 0, so that SIM gets the name "SIM
					// 1" and the first fallback color.
					final var slot = Math.max(0, subscription.getSimSlotIndex());
					String number = null;
					try {
						// If reading the number throws a SecurityException, the number stays null.
						number = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) ? manager.getPhoneNumber(id) : subscription.getNumber();
					} catch (final SecurityException ignored) {}
					final var label = preferences.getString("sim." + id + ".name", null);
					int color = subscription.getIconTint();
					// A zero tint, or one whose RGB bits are all zero, is replaced by the slot's
					// color. For slot 5 that is SIM_COLORS[1].
					if (color == 0 || (Integer.bitCount(0xFFFFFF & color) == 0)) {
						color = SIM_COLORS[slot % SIM_COLORS.length];
					}
					final var name = (label != null) ? label : ("SIM " + (slot + 1));
					final var carrier = (subscription.getCarrierName() == null) ? "" : subscription.getCarrierName().toString();
					// Alpha is forced to opaque and an empty number becomes null. The raw label is
					// passed alongside the display name so callers can tell whether a custom name
					// is set.
					list.add(new SimInfo(
						id,
						slot,
						(0xFF000000 | color),
						carrier,
						((number == null) || number.isEmpty()) ? null : number,
						name,
						label
					));
				}
			}
		} catch (final SecurityException ignored) {}
		return list;
	}

	/**
	 * Tries three lookups in order and returns -1 if none matches. First, on R and later,
	 * TelephonyManager is asked about the account with this id. Next, the id is compared with each
	 * SIM's decimal subscription id, so "3" matches SIM 3. Last, the id is checked for starting
	 * with a SIM's ICC id.
	 */
	public static int getSubscriptionIdFor(final android.content.Context context, final String phoneAccountId) {
		if ((phoneAccountId == null) || phoneAccountId.isEmpty() || !hasPhoneStatePermission(context)) {
			return -1;
		}
		try {
			final var telecom = context.getSystemService(TelecomManager.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && telecom != null) {
				final var telephony = context.getSystemService(android.telephony.TelephonyManager.class);
				for (final var account : telecom.getCallCapablePhoneAccounts()) {
					if (phoneAccountId.equals(account.getId())) {
						final var id = telephony.getSubscriptionId(account);
						if (id != -1) {
							return id;
						}
					}
				}
			}
		} catch (final Exception ignored) {}
		for (final Object entry : getSubscriptions(context)) {
			final var sim = (SimInfo) entry;
			if (String.valueOf(sim.id).equals(phoneAccountId)) {
				return sim.id;
			}
		}
		try {
			final var manager = context.getSystemService(SubscriptionManager.class);
			List<SubscriptionInfo> subscriptions = null;
			if (manager != null) {
				subscriptions = manager.getActiveSubscriptionInfoList();
			}
			if (subscriptions != null) {
				for (final var subscription : subscriptions) {
					final var iccId = subscription.getIccId();
					if ((iccId != null) && !iccId.isEmpty() && phoneAccountId.startsWith(iccId)) {
						return subscription.getSubscriptionId();
					}
				}
			}
		} catch (final SecurityException ignored) {}
		return -1;
	}

}
