/*
 * Mutable MMS part holder whose defaults are an empty byte array and the octet-stream type; the
 * three-argument constructor copies name into filename.
 */
package app.sms;

public final class MmsAttachment {
    public int partId;
    public String text;
    public String contentType = "application/octet-stream";
    public byte[] data = new byte[0];
    public String name;
    public String filename;

    public MmsAttachment() {
    }

    public MmsAttachment(byte[] data, String type, String name) {
        this.contentType = type;
        this.name = name;
        this.filename = name;
        this.data = data;
    }
}
