package app.ring;

/** Marks a complete ring registration (enabled, homeserver, user and key stored); the service reads the prefs itself. */
public final class RingConfig {
}
