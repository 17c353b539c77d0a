/*
 * Checked exception with a fixed message about not being the phone's SMS or phone app.
 */
package app.sms;

public final class NotDefaultSmsAppException extends Exception {
    public NotDefaultSmsAppException() {
        super("Not the phone's SMS or phone app");
    }
}
