// Stand-in for kotlin.sequences.Sequence (R8 name j8.d_2).
package j8;

import kotlin.sequences.Sequence;

public interface d_2<T> extends Sequence<T> {
}
