// Stand-in for media3's MediaSource.MediaPeriodId (package n1; the name is never spelled by the app).
package n1;

public final class MediaPeriodId {
    /** Period uid. */
    public final Object a;

    public MediaPeriodId(Object a) {
        this.a = a;
    }
}
