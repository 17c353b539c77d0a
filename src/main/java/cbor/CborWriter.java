/*
 * Encodes the CBOR items that WebAuthn structures need into a growable byte stream. writeHeader
 * picks the shortest argument width for a value. writeInt and writeText build on writeHeader.
 * Callers read the finished bytes from out.
 */
package cbor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The small part of CBOR (RFC 8949) that WebAuthn needs: heads with their argument, integers and
 * text strings, written to {@link #out}. Callers copy byte-string payloads into {@code out}
 * themselves, after the head.
 */
public final class CborWriter {

    public final ByteArrayOutputStream out;

    /** The stream starts with room for the given number of bytes. */
    public CborWriter(int size) {
        this.out = new ByteArrayOutputStream(size);
    }

    /** A head: the major type in the top 3 bits, the argument in the shortest form that holds it. */
    public void writeHeader(int major, long value) {
        int type = major << 5;
        // Worked sizes: writeHeader(3, 5) gives the single byte 0x65, and writeHeader(0, 500)
        // gives 0x19 then 0x01 0xF4.
        if (value < 24) {
            out.write(type | (int) value);
        } else if (value < 0x100) {
            out.write(type | 24);
            out.write((int) value);
        } else if (value < 0x10000) {
            out.write(type | 25);
            writeBytes(value, 2);
        } else if (value < 0x100000000L) {
            out.write(type | 26);
            writeBytes(value, 4);
        } else {
            out.write(type | 27);
            writeBytes(value, 8);
        }
    }

    /** Major type 0 for values from 0 up, major type 1 (-1 - n) for negative ones. */
    public void writeInt(long value) {
        if (value >= 0) {
            writeHeader(0, value);
        } else {
            // Negative n is stored as -1 - n, so writeInt(-10) writes major type 1 with argument
            // 9, the byte 0x29.
            writeHeader(1, -1 - value);
        }
    }

    /** Major type 3: the UTF-8 length, then the bytes. */
    public void writeText(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeHeader(3, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private void writeBytes(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            // Writes big-endian, most significant byte first, as CBOR requires for arguments.
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }
}
