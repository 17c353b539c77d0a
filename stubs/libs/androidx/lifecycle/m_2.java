// Stands in for Lifecycle.Event under its shipped name, as DispatchRunnable kind 5 passes it to the registry stand-in (u_2).
package androidx.lifecycle;

public enum m_2 {
    ON_PAUSE,
    ON_STOP
}
