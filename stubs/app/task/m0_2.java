// Stand-in for media3's ExoPlayerImplInternal.MediaSourceListUpdateMessage (R8 name app.task.m0_2); compile-only.
package app.task;

import java.util.ArrayList;

public final class m0_2 {
    public final ArrayList holders;
    public final app.engine.e1_2 shuffleOrder;
    public final int windowIndex;
    public final long positionUs;

    public m0_2(ArrayList holders, app.engine.e1_2 shuffleOrder, int windowIndex, long positionUs) {
        this.holders = holders;
        this.shuffleOrder = shuffleOrder;
        this.windowIndex = windowIndex;
        this.positionUs = positionUs;
    }
}
