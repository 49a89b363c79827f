// Stand-in for media3's DefaultMediaSourceFactory (R8 name n1.r_2); an inert holder.
package n1;

public final class r_2 {
    public final b1.g_2 dataSourceFactory;
    public final v1.l_2 extractorsFactory;

    public r_2(b1.g_2 dataSourceFactory, v1.l_2 extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** createMediaSource. */
    public a_2 d(w0.x mediaItem) {
        return new a_2(mediaItem);
    }
}
