// Stand-in for media3's Tracks (R8 name w0.w0_2).
package w0;

import java.util.List;

public final class w0_2 {
    /** Groups (w0.v0_2). */
    public final List a;

    public w0_2(List a) {
        this.a = a;
    }
}
