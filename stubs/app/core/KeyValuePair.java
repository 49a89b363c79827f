// Stand-in for kotlin.Pair under another name; the same type as n7.d_2.
package app.core;

public final class KeyValuePair extends n7.d_2 {
    public KeyValuePair(Object first, Object second) {
        super(first, second);
    }
}
