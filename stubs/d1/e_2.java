// Stand-in for media3's ExoPlayer.Builder supplier lambdas (R8 name d1.e_2): kind 1 load control, 2 media source factory.
package d1;

public final class e_2 {
    public final int kind;
    public final Object value;

    public e_2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
