/*
 * A mutable holder whose fields are filled one by one; nothing here checks the values.
 */
package content;

/**
 * A content type read from an MMS PDU: the media type, its charset (an IANA MIBenum, 0 when none
 * is given) and its name parameter.
 */
public final class ContentTypeInfo {
    public String contentType;
    public int charset;
    public String name;
}
