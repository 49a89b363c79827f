// Stand-in for media3's TrackSelectionParameters (R8 name q1.i_2): a snapshot of its builder.
package q1;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class i_2 {
    public final List k;
    public final List textLanguages;
    public final Set<Integer> disabledTypes;
    public final Map r;

    /**
     * The language lists stay the builder's own instances, whereas media3 stores immutable lists.
     */
    public i_2(h_2 builder) {
        this.k = builder.k;
        this.textLanguages = builder.textLanguages;
        this.disabledTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTypes));
        this.r = Collections.unmodifiableMap(new HashMap(builder.r));
    }
}
