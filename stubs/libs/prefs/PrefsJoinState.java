// Stands in for firebase-messaging's SharedPreferencesQueue (its deque, preferences, key and separator), which DispatchRunnable kind 10 saves; Firebase is not on the class path.
package prefs;

public class PrefsJoinState {
    public Object values;
    public Object prefs;
    public Object key;
    public Object separator;
}
