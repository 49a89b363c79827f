// Stand-in for media3's ExoPlayer.Builder (R8 name d1.s_2).
package d1;

import android.content.Context;

public final class s_2 {
    public final Context context;
    /** Built; every setter checks it is false. */
    public boolean s;
    /** Load control supplier. */
    public e_2 f;
    /** Media source factory supplier. */
    public e_2 d;

    public s_2(Context context) {
        this.context = context;
    }
}
