// Stand-in for media3's TrackSelectionParameters.Builder (R8 name q1.h_2).
package q1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class h_2 {
    /** Preferred audio languages. */
    public List k;
    /** Preferred text languages. */
    public List textLanguages;
    /** Disabled track types. */
    public final HashSet<Integer> disabledTypes;
    /** Overrides: w0.TrackGroup → w0.r0_2. */
    public final HashMap r;

    h_2() {
        this.k = new ArrayList();
        this.textLanguages = new ArrayList();
        this.disabledTypes = new HashSet<>();
        this.r = new HashMap();
    }

    /**
     * Copies only the two language lists, which stay shared rather than copied, plus the disabled
     * types and overrides; media3's builder copies every parameter.
     */
    public h_2(i_2 parameters) {
        this.k = parameters.k;
        this.textLanguages = parameters.textLanguages;
        this.disabledTypes = new HashSet<>(parameters.disabledTypes);
        this.r = new HashMap(parameters.r);
    }

    /** setPreferredTextLanguages. */
    public h_2 d(String... languages) {
        this.textLanguages = w0.t0_2.c(languages);
        return this;
    }

    /** clearOverridesOfType. */
    public h_2 a(int trackType) {
        r.keySet().removeIf(group -> ((w0.TrackGroup) group).c == trackType);
        return this;
    }

    /** setTrackTypeDisabled. */
    public h_2 e(int trackType, boolean disabled) {
        if (disabled) disabledTypes.add(trackType); else disabledTypes.remove(trackType);
        return this;
    }
}
