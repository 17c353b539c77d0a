/*
 * Places an outgoing call on the SIM with the requested subscription id, first trying to handle
 * special codes. It looks up a matching SIM phone account, then tries a secret dialer code, then
 * an MMI request through telecom, and finally hands a tel or voicemail URI to placeCall. Any step
 * that succeeds returns without dialing.
 */
package cloud.ixvoro.mobile.phone;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

/** Dials a number onto the selected SIM, tolerating MMI codes and the `voicemail:` scheme. */
public abstract class CallDialer {

	/**
	 * Matches only a whole secret code such as *#*#123#*#*, and captures the digits between the
	 * markers, here 123.
	 */
	public static final Pattern MMI_CODE_PATTERN = Pattern.compile("^\\*#\\*#([0-9]+)#\\*#\\*$");

	/**
	 * If the subscription id is negative or phone-state permission is missing, the account search
	 * is skipped and no account extra is attached.
	 */
	public static void dial(final int subscriptionId, final Context context, final String number) {
		final var target = number.trim();
		if (target.isEmpty()) {
			throw new IllegalArgumentException("no number");
		}
		final var telecomManager = context.getSystemService(TelecomManager.class);
		PhoneAccountHandle account = null;
		// Find the SIM phone account whose subscription id matches the requested one.
		if (subscriptionId >= 0 && PhoneHelper.hasPhoneStatePermission(context)) {
			try {
				final var manager = context.getSystemService(TelecomManager.class);
				if (manager != null) {
					for (final var candidate : manager.getCallCapablePhoneAccounts()) {
						final var caller = manager.getPhoneAccount(candidate);
						if (caller != null && caller.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
							// Starts at -1, so when the TelephonyManager lookup fails or is
							// unavailable, the PhoneHelper lookup by account id is used instead.
							int subscription = -1;
							if (candidate != null && PhoneHelper.hasPhoneStatePermission(context)) {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
									try {
										final var telephonyManager = context.getSystemService(TelephonyManager.class);
										subscription = (telephonyManager == null) ? -1 : telephonyManager.getSubscriptionId(candidate);
									} catch (final Exception ignored) {}
								}
								if (subscription == -1) {
									subscription = PhoneHelper.getSubscriptionIdFor(context, candidate.getId());
								}
							}
							if (subscription == subscriptionId) {
								account = candidate;
								break;
							}
						}
					}
				}
			} catch (final SecurityException ignored) {}
		}

		final var mmiCode = MMI_CODE_PATTERN.matcher(target);
		// Below O, a matching secret code ends in '*', so it also fails the MMI test below and is
		// dialed as a plain tel number.
		if (mmiCode.matches() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.getSystemService(TelephonyManager.class).sendDialerSpecialCode(mmiCode.group(1));
			return;
		}
		// Codes such as *123# or #31# go to handleMmi, bound to the found account if there is one.
		// If telecom declines them, they are dialed normally.
		if (target.endsWith("#") && (target.startsWith("*") || target.startsWith("#"))) {
			final boolean handled = (account != null)
				? telecomManager.handleMmi(target, account)
				: telecomManager.handleMmi(target);
			if (handled) {
				return;
			}
		}

		final var extras = new Bundle();
		if (account != null) {
			extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
		}
		final var isVoicemail = target.startsWith("voicemail:");
		// For voicemail:123 the scheme becomes voicemail with part 123, and any other text is kept
		// whole as a tel number.
		final var uri = Uri.fromParts(isVoicemail ? "voicemail" : "tel", target.replaceFirst("^voicemail:", ""), null);
		telecomManager.placeCall(uri, extras);
	}
}
