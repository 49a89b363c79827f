// Stand-in for a Firebase SharedPreferencesQueue (R8-renamed); compile-only.
package prefs;

public class PersistedQueue {
    public Object items;
    public Object prefs;
    public Object key;
    public Object separator;
}
