// Stands in for an unidentified library lambda whose body R8 reduced to a null check (DispatchRunnable's default kind).
package misc;

public class Placeholder {
}
