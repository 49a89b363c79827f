// Stand-in for media3's MediaSource (R8 name n1.a_2).
package n1;

public final class a_2 {
    public final w0.x mediaItem;

    public a_2(w0.x mediaItem) {
        this.mediaItem = mediaItem;
    }
}
