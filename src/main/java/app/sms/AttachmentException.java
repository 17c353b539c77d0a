/*
 * Checked exception carrying only a message, so callers must catch or declare it wherever
 * attachments can be rejected.
 */
package app.sms;

/**
 * Thrown when the attachments of a send request are not a list of data URLs the app can send.
 */
public final class AttachmentException extends Exception {
    public AttachmentException(String message) {
        super(message);
    }
}
