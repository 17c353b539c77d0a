// Stands in for a library tracing flag that DispatchRunnable kind 2 reads and never uses.
package tracing;

public final class TraceSupport {
    public static int flag;
}
