// Stand-in for media3's ShuffleOrder.DefaultShuffleOrder (R8 name app.engine.e1_2); compile-only.
package app.engine;

import java.util.Random;

public final class e1_2 {
    /** Shuffled indices. */
    public final int[] b;
    public final Random a;

    public e1_2(int[] b, Random a) {
        this.b = b;
        this.a = a;
    }

    /** cloneAndInsert at 0 (here the inserted indices just follow). */
    public e1_2 a(int insertionCount) {
        int[] shuffled = new int[b.length + insertionCount];
        for (int i = 0; i < b.length; i++) shuffled[i] = b[i] + insertionCount;
        for (int i = 0; i < insertionCount; i++) shuffled[b.length + i] = i;
        return new e1_2(shuffled, new Random(a.nextLong()));
    }
}
