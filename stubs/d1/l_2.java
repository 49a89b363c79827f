// Stand-in for media3's DefaultLoadControl (R8 name d1.l_2); an inert holder with its argument check.
package d1;

public final class l_2 {
    public final r1.e_2 allocator;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int targetBufferBytes;

    public l_2(r1.e_2 allocator, int minBufferMs, int maxBufferMs, int targetBufferBytes) {
        this.allocator = allocator;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.targetBufferBytes = targetBufferBytes;
    }

    /** assertGreaterOrEqual. */
    public static void a(int value1, int value2, String name1, String name2) {
        if (value1 < value2) throw new IllegalArgumentException(name1 + " cannot be less than " + name2);
    }
}
