// Stand-in for media3's MediaSourceList.MediaSourceHolder (R8 name app.task.h1_2); compile-only.
package app.task;

public final class h1_2 {
    /** Uid. */
    public final Object a;
    /** Media source. */
    public final Object b;
    public final boolean useLazyPreparation;

    public h1_2(n1.a_2 mediaSource, boolean useLazyPreparation) {
        this.a = new Object();
        this.b = mediaSource;
        this.useLazyPreparation = useLazyPreparation;
    }
}
