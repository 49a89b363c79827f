// Stand-in for media3 ColorInfo lookups (R8-renamed); compile-only.
package app.media;

public final class ListUtils {
    private ListUtils() {
    }

    public static int colorTransferOf(int value) {
        return -1;
    }

    public static int colorSpaceOf(int value) {
        return -1;
    }
}
