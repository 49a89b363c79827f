// Stand-in for media3 MediaPeriodQueueTracker helpers (R8-renamed); compile-only.
package app.engine;

import app.collect.FrozenList;
import app.media.PeriodId;
import app.player.PeriodInfo;

public final class BindingState {
    private BindingState() {
    }

    /**
     * Always null here, whatever the arguments.
     */
    public static Object findCurrent(Object player, FrozenList<PeriodId> periods, PeriodId primary, PeriodInfo period) {
        return null;
    }
}
