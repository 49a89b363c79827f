// Stand-in for media3's ExoPlayerImpl.MediaSourceHolderSnapshot (R8 name app.task.h0_2); compile-only.
package app.task;

public final class h0_2 {
    public final Object mediaSource;
    public final Object uid;

    public h0_2(Object mediaSource, Object uid) {
        this.mediaSource = mediaSource;
        this.uid = uid;
    }
}
