/*
 * Possible reconcile outcomes; reconcile dispatches on ordinals, so order matters.
 */
package app.websession;

public enum SyncAction {
    NONE,
    CAPTURE,
    ADOPT,
    INJECT,
    SWITCH,
    SIGN_OUT
}
