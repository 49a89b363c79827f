// Stand-in for media3's ExoPlayerImplInternal.PlaybackInfoUpdate (R8 name c3.w_2); compile-only.
package c3;

public final class w_2 {
    public app.task.j1_2 playbackInfo;
    public int operationAcks;

    public w_2(app.task.j1_2 playbackInfo) {
        this.playbackInfo = playbackInfo;
    }

    /** incrementPendingOperationAcks. */
    public void c(int operationAcks) {
        this.operationAcks += operationAcks;
    }
}
