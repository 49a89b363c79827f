// Stand-in for kotlin.ranges.RangesKt.until (R8 name y4.a_2).
package y4;

import kotlin.ranges.RangesKt;

public final class a_2 {
    private a_2() {
    }

    public static h8.a_2 I(int from, int to) {
        return new h8.a_2(RangesKt.until(from, to));
    }
}
