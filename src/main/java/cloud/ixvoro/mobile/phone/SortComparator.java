/*
 * Orders values by kind: 0 sorts SubscriptionInfo by ascending slot, 1 sorts byte arrays shorter
 * first and then byte by byte, and any other kind sorts JSObjects by descending "date".
 */
package cloud.ixvoro.mobile.phone;

import com.getcapacitor.JSObject;

public final class SortComparator implements java.util.Comparator {
	public final int kind;

	public SortComparator(final int kind) {
		this.kind = kind;
	}

	@Override
	public int compare(final Object first, final Object second) {
		switch (this.kind) {
			case 0: {
				return Integer.compare(
					((android.telephony.SubscriptionInfo) first).getSimSlotIndex(),
					((android.telephony.SubscriptionInfo) second).getSimSlotIndex()
				);
			}
			case 1: {
				final var left = (byte[]) first;
				final var right = (byte[]) second;
				if (left.length == right.length) {
					for (int index = 0; index < left.length; index++) {
						if (left[index] != right[index]) {
							// Bytes are signed, so 0x80 (-128) sorts before 0x01.
							return left[index] - right[index];
						}
					}
					return 0;
				}
				return left.length - right.length;
			}
			default: {
				// Newest first.
				return Long.compare(((JSObject) second).optLong("date"), ((JSObject) first).optLong("date"));
			}
		}
	}
}
