// Stand-in for kotlin.Pair (R8 name n7.d_2); j = first, k = second.
package n7;

import java.io.Serializable;
import java.util.Objects;

public class d_2 implements Serializable {
    public final Object j;
    public final Object k;

    public d_2(Object first, Object second) {
        this.j = first;
        this.k = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof d_2)) {
            return false;
        }
        d_2 pair = (d_2) other;
        return Objects.equals(j, pair.j) && Objects.equals(k, pair.k);
    }

    @Override
    public int hashCode() {
        return (j == null ? 0 : j.hashCode()) * 31 + (k == null ? 0 : k.hashCode());
    }

    @Override
    public String toString() {
        return "(" + j + ", " + k + ")";
    }
}
