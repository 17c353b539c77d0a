/*
 * Static helpers that build the pieces of a WebAuthn credential response. buildAuthenticatorData
 * emits the raw authenticator bytes, optionally followed by a hand-written CBOR map of an EC
 * public key. buildClientDataJson emits the client data text, and buildCredentialJson wraps a
 * caller-built response under the key's base64url id. The only shared state is the AAGUID bytes,
 * flag constant and alphabet, all set once at class load.
 */
package app.auth;

import cbor.CborWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebAuthn helpers: authenticator data, clientDataJSON, credential JSON,
 * fingerprints and base64url. Hand-encodes the small CBOR subset it needs.
 */
public abstract class WebAuthn {

    // Fixed AAGUID, parsed from its hex form.
    private static final String AAGUID_ASCII = "6f2b1d4e9a7c4c3e8e15b2d7a0c95e41";
    /**
     * Filled once by the static block from the 32 hex characters above, two characters per byte.
     */
    public static final byte[] AAGUID = new byte[16];
    /**
     * Sixty-four symbols indexed by a 6-bit value; decodeBase64Url maps characters back using
     * ranges in this same order.
     */
    public static final char[] BASE64URL_ALPHABET;
    static {
        final char[] hex = AAGUID_ASCII.toCharArray();
        for (int i = 0; i < 16; i++) {
            AAGUID[i] = (byte) Integer.parseInt(
                    new String(new char[]{hex[i * 2], hex[i * 2 + 1]}), 16);
        }
        BASE64URL_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    }

    // Flags: UP(0x01) | UV(0x04) | BE(0x08) | BS(0x10); AT(0x40) is added when a key is included.
    private static final int FLAGS = 0x01 | 0x04 | 0x08 | 0x10;

    // "authenticatorData" = SHA-256(rpId) || flags || counter(4), then, only when a key
    //   is given: aaguid(16) || credIdLen(2) || credId || COSE public key.
    public static byte[] buildAuthenticatorData(final String rpId, final byte[] credentialId,
                                                final ECPublicKey pub)
            throws IOException, NoSuchAlgorithmException {
        // Parts are appended in the fixed layout order, so the 32-byte rpId hash comes first, the
        // flags sit at offset 32 and the counter at offsets 33 to 36.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(
                MessageDigest.getInstance("SHA-256")
                        .digest(rpId.getBytes(StandardCharsets.UTF_8)));
        // Without a key the flags stay 0x1D and the whole output is 37 bytes: 32 of hash, 1 of
        // flags and 4 of counter.
        int flags = FLAGS;
        if (pub != null) {
            // 0x1D | 0x40 is 0x5D, which is below 0x80, so the byte cast leaves it unchanged and
            // write emits that single byte.
            flags = (byte) (flags | 0x40); // AT: attested credential data present
        }
        out.write(flags);
        out.write(new byte[4]); // signCount: always zero
        if (pub != null) {
            out.write(AAGUID);
            // The credential id length goes out as two big-endian bytes, because write keeps only
            // the low eight bits of each int; an id of 300 bytes gives 0x01 0x2C.
            out.write(credentialId.length >> 8);
            out.write(credentialId.length & 0xff);
            out.write(credentialId);
            // The key is encoded through the CborWriter, and its stream b also takes raw
            // coordinate bytes directly after each byte-string header.
            final CborWriter cbor = new CborWriter(12);
            final ByteArrayOutputStream b = cbor.out;
            // A map header for five entries, matched by the five pairs that follow: keys 1, 3 and
            // -1 with integer values, then -2 and -3 with the coordinates.
            cbor.writeHeader(5, 5);
            cbor.writeInt(1L);
            cbor.writeInt(2L);
            cbor.writeInt(3L);
            cbor.writeInt(-7L);
            cbor.writeInt(-1L);
            cbor.writeInt(1L);
            cbor.writeInt(-2L);
            // toByteArray gives minimal two's complement, so a coordinate can be 33 bytes with a
            // leading zero sign byte, or shorter than 32 bytes when its top bytes are zero.
            final byte[] x = pub.getW().getAffineX().toByteArray();
            final byte[] xp = new byte[32];
            final int xo = x.length - Math.min(x.length, 32);
            // Right-aligns the value into 32 bytes. For 33 input bytes xo is 1 and the sign byte
            // is skipped; for 31 bytes xo is 0 and the copy starts at index 1, leaving one leading
            // zero.
            System.arraycopy(x, xo, xp, 32 - (x.length - xo), x.length - xo);
            // The 32-byte string header goes through the writer, but the coordinate itself is
            // written straight to b.
            cbor.writeHeader(2, 32);
            b.write(xp, 0, 32);
            cbor.writeInt(-3L);
            final byte[] y = pub.getW().getAffineY().toByteArray();
            final byte[] yp = new byte[32];
            final int yo = y.length - Math.min(y.length, 32);
            System.arraycopy(y, yo, yp, 32 - (y.length - yo), y.length - yo);
            cbor.writeHeader(2, 32);
            b.write(yp, 0, 32);
            out.write(b.toByteArray());
        }
        return out.toByteArray();
    }

    public static String encodeBase64Url(final byte[] data) {
        final char[] T = BASE64URL_ALPHABET;
        // The capacity is the exact unpadded length: 1 byte gives 2 characters, 2 bytes give 3 and
        // 3 bytes give 4.
        final StringBuilder sb = new StringBuilder((data.length * 4 + 2) / 3);
        for (int i = 0; i < data.length; i += 3) {
            final int b0 = data[i] & 0xff;
            final int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xff) : 0;
            final int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xff) : 0;
            // Missing bytes of a short final group count as zero, and the two checks below drop
            // the characters they would produce, so no '=' padding is ever emitted.
            final int triple = (b0 << 16) | (b1 << 8) | b2;
            sb.append(T[(triple >> 18) & 63]);
            sb.append(T[(triple >> 12) & 63]);
            if (i + 1 < data.length) sb.append(T[(triple >> 6) & 63]);
            if (i + 2 < data.length) sb.append(T[triple & 63]);
        }
        return sb.toString();
    }

    // Base64url decode; also accepts standard base64 characters and trailing padding.
    public static byte[] decodeBase64Url(final String input) {
        // trim needs a non-null input and removes only surrounding whitespace; whitespace inside
        // the string still fails as an invalid character.
        String s = input.trim().replace('+', '-').replace('/', '_');
        while (s.endsWith("=")) s = s.substring(0, s.length() - 1);
        // A leftover of one character carries only 6 bits, too few for a byte, while leftovers of
        // 2 and 3 characters yield one and two bytes.
        if (s.length() % 4 == 1) throw new IllegalArgumentException("invalid base64");
        final ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int value = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            final int v;
            if (c >= 'A' && c <= 'Z') v = c - 'A';
            else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '-') v = 62;
            else if (c == '_') v = 63;
            else throw new IllegalArgumentException("invalid base64");
            // Older high bits shift out of the int on long input without effect, because only the
            // eight bits just above the remaining bits count are ever read.
            value = (value << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Once 8 bits are buffered the top eight are emitted and bits drops below 8 again.
                // Leftover bits at the end are discarded, so 2 characters (12 bits) give 1 byte.
                out.write((value >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    // "clientDataJSON": type, challenge, origin, crossOrigin=false and an
    // optional androidPackageName.
    public static String buildClientDataJson(final String type, final String challenge,
                                             final String origin, final String androidPackageName) {
        // JSONObject.quote escapes "/" as "\/"; undo that so the values appear verbatim.
        final StringBuilder json = new StringBuilder();
        // Keys appear exactly in the order written here. crossOrigin is always the literal false,
        // and androidPackageName is added only when it is non-null.
        json.append("{\"type\":").append(JSONObject.quote(type).replace("\\/", "/"))
                .append(",\"challenge\":").append(JSONObject.quote(challenge).replace("\\/", "/"))
                .append(",\"origin\":").append(JSONObject.quote(origin).replace("\\/", "/"))
                .append(",\"crossOrigin\":false")
                .append(androidPackageName != null
                        ? ",\"androidPackageName\":" + JSONObject.quote(androidPackageName).replace("\\/", "/")
                        : "")
                .append("}");
        return json.toString();
    }

    public static JSONObject buildCredentialJson(final byte[] rawId,
                                                 final JSONObject response) throws JSONException {
        // The same unpadded base64url string serves as both id and rawId, and the response object
        // is inserted as given, so its contents come from the caller.
        final String id = encodeBase64Url(rawId);
        return new JSONObject()
                .put("id", id)
                .put("rawId", id)
                .put("type", "public-key")
                .put("authenticatorAttachment", "platform")
                .put("response", response);
    }

    // SHA-256 fingerprint as colon-separated upper-case hex.
    public static String fingerprint(final byte[] publicKey) throws NoSuchAlgorithmException {
        // A 32-byte digest yields 32 hex pairs joined by 31 colons, 95 characters in all.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKey);
        final StringBuilder sb = new StringBuilder();
        for (final byte b : digest) {
            // The colon is skipped only before the first pair. Formatter prints a negative Byte as
            // unsigned, so 0xAB gives AB, and Locale.ROOT keeps the output independent of the
            // device locale.
            sb.append(sb.length() == 0 ? "" : ":")
                    .append(String.format(java.util.Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
