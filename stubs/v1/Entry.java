// Stand-in for a library entry type (R8 package v1) that carries its keys.
package v1;

public final class Entry {
    public long[] keys;
}
