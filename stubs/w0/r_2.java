// Stand-in for media3's MediaItem.ClippingProperties (R8 name w0.r_2); an inert holder.
package w0;

public final class r_2 {
    public final v1.r_2 builder;

    public r_2(v1.r_2 builder) {
        this.builder = builder;
    }
}
