/*
 * Accepts code points below 0x80, which is the ASCII range; negative inputs also pass.
 */
package app.sms;

import java.util.function.IntPredicate;

public final class AsciiCharPredicate implements IntPredicate {
    @Override
    public final boolean test(int cp) {
        return cp < 0x80;
    }
}
