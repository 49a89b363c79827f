// Stand-in for a media3 MediaItem builder part (R8 name v1.r_2); an inert holder.
package v1;

public final class r_2 {
    public r_2() {
    }
}
