/*
 * An immutable queue entry built by WalletInbox.ingest; data holds the whole file Base64-encoded
 * without line breaks, about 4/3 of the file size.
 */
package inbox;

/** A file taken into the wallet inbox: its display name, MIME type and Base64 content. */
public final class ImportEntry {
    public final String name;
    public final String type;
    public final String data;

    public ImportEntry(String name, String type, String data) {
        this.name = name;
        this.type = type;
        this.data = data;
    }
}
