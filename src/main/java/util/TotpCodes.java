/*
 * Computes a time-based one-time code from a stored value. totpCode parses either form into
 * secret, digit count, period and algorithm, decodes the base32 secret, and takes the digits from
 * an HMAC over the time step. Every failure gives null rather than an exception.
 */
package util;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** One-time codes of vault logins (RFC 6238): the "totp" value is a base32 secret or an otpauth://totp URI. */
public final class TotpCodes {

    private TotpCodes() {}

    /** The code at this time, or null when the value holds no usable secret. */
    public static String totpCode(String totp, long nowMillis) {
        if (totp == null || totp.trim().isEmpty()) return null;
        String secret = totp.trim();
        int digits = 6;
        int period = 30;
        String algorithm = "SHA1";
        try {
            if (secret.toLowerCase(Locale.ROOT).startsWith("otpauth://")) {
                Uri uri = Uri.parse(secret);
                // Only the totp kind is accepted; any other host, such as hotp, gives null.
                if (!"totp".equalsIgnoreCase(uri.getHost())) return null;
                secret = uri.getQueryParameter("secret");
                if (uri.getQueryParameter("digits") != null) digits = Integer.parseInt(uri.getQueryParameter("digits"));
                if (uri.getQueryParameter("period") != null) period = Integer.parseInt(uri.getQueryParameter("period"));
                if (uri.getQueryParameter("algorithm") != null) {
                    algorithm = uri.getQueryParameter("algorithm").toUpperCase(Locale.ROOT);
                }
            }
            byte[] key = base32(secret);
            // A missing or undecodable secret, fewer than 6 or more than 8 digits, or a
            // non-positive period gives null.
            if (key == null || key.length == 0 || digits < 6 || digits > 8 || period <= 0) return null;
            // The algorithm name is appended to Hmac, so sha256 becomes HmacSHA256; an unknown
            // name throws and gives null.
            Mac mac = Mac.getInstance("Hmac" + algorithm);
            mac.init(new SecretKeySpec(key, "Hmac" + algorithm));
            // The time step with period 30: nowMillis 59,000 gives counter 1 and 60,000 gives 2,
            // written as 8 big-endian bytes.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(nowMillis / 1000 / period).array());
            // The low four bits of the last byte pick an offset from 0 to 15; masking the top byte
            // with 0x7f keeps the 31-bit result non-negative.
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // With 6 digits the value is taken modulo 1,000,000 and then left-padded with zeros,
            // so 1234 becomes 001234.
            String code = Integer.toString(binary % (int) Math.pow(10, digits));
            while (code.length() < digits) code = "0" + code;
            return code;
        } catch (Exception unusable) {
            return null;
        }
    }

    private static byte[] base32(String text) {
        if (text == null) return null;
        // Spaces, dashes and = padding are removed and case is ignored; any other character
        // outside the alphabet makes the result null.
        String clean = text.replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.ROOT);
        // Each character carries 5 bits, so 16 characters give 10 bytes; leftover bits fewer than
        // 8 at the end are dropped.
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if (value < 0) return null;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
