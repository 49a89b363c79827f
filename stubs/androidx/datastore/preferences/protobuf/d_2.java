// Stand-in for R8-outlined string concatenations (R8 name androidx.datastore.preferences.protobuf.d_2).
package androidx.datastore.preferences.protobuf;

public final class d_2 {
    private d_2() {
    }

    public static String h(int value, String prefix) {
        return prefix + value;
    }

    public static String j(String first, String second) {
        return first + second;
    }
}
