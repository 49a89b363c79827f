// Stand-in for kotlin.Unit's holder (R8 name n7.j_2); a = kotlin.Unit.INSTANCE.
package n7;

import kotlin.Unit;

public final class j_2 {
    public static final Unit a = Unit.INSTANCE;

    private j_2() {
    }
}
