// Stand-in for media3's MediaLibraryInfo (R8 name w0.y).
package w0;

import java.util.HashSet;

public final class y {
    /** Registered modules. */
    public static final HashSet a = new HashSet();
    /** Registered modules, joined; read under the class lock. */
    public static String b = "media3.common";

    private y() {
    }
}
