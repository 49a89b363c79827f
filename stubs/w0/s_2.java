// Stand-in for media3's MediaItem.LiveConfiguration.Builder (R8 name w0.s_2); an inert holder.
package w0;

public final class s_2 {
    public s_2() {
    }
}
