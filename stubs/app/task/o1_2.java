// Stand-in for media3's PlaylistTimeline (R8 name app.task.o1_2); compile-only.
package app.task;

import java.util.ArrayList;

public final class o1_2 extends w0.p0_2 {
    /** Window count. */
    public final int d;
    public final app.engine.e1_2 shuffleOrder;

    public o1_2(ArrayList holders, app.engine.e1_2 shuffleOrder) {
        this.d = holders.size();
        this.shuffleOrder = shuffleOrder;
    }

    @Override
    public int o() {
        return d;
    }

    /** getFirstWindowIndex. */
    public int a(boolean shuffleModeEnabled) {
        return d == 0 ? -1 : 0;
    }
}
