/*
 * Maps MMS charset numbers to Java charset names and back, through two parallel arrays in which
 * IDS[i] pairs with NAMES[i]. nameForId looks a number up directly. idForName resolves the name
 * through Charset.forName, so any alias works, and then compares charsets rather than strings.
 */
package app.sms;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The charsets MMS messages name by their IANA MIBenum.
 */
public final class MmsCharsets {
    private MmsCharsets() {
    }

    // ISO-10646-UCS-2 (1000) is big-endian two-byte text, which UTF-16BE reads; 1013 comes first so
    // that the name UTF-16BE maps back to its own number.
    private static final int[] IDS = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 18, 38, 39, 106, 109, 111, 113, 114,
        1013, 1000, 1014, 1015, 2025, 2026, 2084, 2252
    };
    /**
     * Must keep the same length and order as IDS; an entry added to one array but not the other
     * shifts every later pair.
     */
    private static final String[] NAMES = {
        "US-ASCII", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6",
        "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "Shift_JIS", "EUC-JP", "EUC-KR", "ISO-2022-JP", "UTF-8",
        "ISO-8859-13", "ISO-8859-15", "GBK", "GB18030",
        "UTF-16BE", "UTF-16BE", "UTF-16LE", "UTF-16", "GB2312", "Big5", "KOI8-R", "windows-1252"
    };

    /** The Java name of a MIBenum; throws for one the app does not know. */
    public static String nameForId(int id) throws UnsupportedEncodingException {
        // Linear scan in which the first match wins; both 1000 and 1013 give "UTF-16BE".
        for (int i = 0; i < IDS.length; i++) if (IDS[i] == id) return NAMES[i];
        throw new UnsupportedEncodingException("MIBenum " + id);
    }

    /** The MIBenum of a charset named in text (any of its aliases), or 0 when unknown. */
    public static int idForName(String name) {
        try {
            Charset charset = Charset.forName(name.trim());
            // Example: "utf8" resolves to UTF-8, which equals the charset at index 14, so 106 is
            // returned. Charset.forName throws IllegalArgumentException subclasses for unknown or
            // malformed names, which end the search with 0.
            for (int i = 0; i < IDS.length; i++) if (Charset.forName(NAMES[i]).equals(charset)) return IDS[i];
        } catch (IllegalArgumentException e) {
            // An unknown or malformed name.
        }
        return 0;
    }
}
