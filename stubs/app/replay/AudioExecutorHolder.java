// Stand-in for media3 DefaultAudioSink release-executor statics (R8-renamed); compile-only.
package app.replay;

import java.util.concurrent.ExecutorService;

public final class AudioExecutorHolder {
    public static final Object lock = new Object();
    public static int refCount;
    public static ExecutorService executor;

    private AudioExecutorHolder() {
    }
}
