/*
 * Immutable record of one SIM as PhoneHelper reports it. All seven fields are fixed at
 * construction, and among them only custom is documented as possibly null.
 */
package cloud.ixvoro.mobile.phone;

/** One active SIM as PhoneHelper lists it; id is the subscription id. */
public final class SimInfo {
	public final int id;
	public final int slot;
	public final int color;
	public final String carrier;
	public final String number;
	public final String name;
	// The user's name for the SIM, null when none is saved.
	public final String custom;

	public SimInfo(final int id, final int slot, final int color, final String carrier, final String number, final String name, final String custom) {
		this.id = id;
		this.slot = slot;
		this.color = color;
		this.carrier = carrier;
		this.number = number;
		this.name = name;
		this.custom = custom;
	}
}
