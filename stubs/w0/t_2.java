// Stand-in for media3's MediaItem.LiveConfiguration (R8 name w0.t_2); an inert holder.
package w0;

public final class t_2 {
    public final s_2 builder;

    public t_2(s_2 builder) {
        this.builder = builder;
    }
}
