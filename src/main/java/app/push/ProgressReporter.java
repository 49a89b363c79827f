package app.push;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

// Publishes the release state together with the number of bytes received so far.
public final class ProgressReporter implements Function1 {
    /**
     * Each call publishes under the same download id the release fields plus state "downloading"
     * and the byte count received so far.
     */
    public final AppUpdater bridge;
    public final long downloadId;
    public final ReleaseInfo release;

    public ProgressReporter(AppUpdater bridge, long downloadId, ReleaseInfo release) {
        this.bridge = bridge;
        this.downloadId = downloadId;
        this.release = release;
    }

    @Override
    public final Object invoke(Object obj) {
        n7.d_2[] pairs = new n7.d_2[2];
        // The argument must be a Long; a null count fails the getClass check below with a
        // NullPointerException.
        Long received = (Long) obj;
        received.getClass();
        AppUpdater updater = this.bridge;
        updater.getClass();
        Map mapReleaseToMap = updater.releaseToMap(this.release);
        pairs[0] = new n7.d_2("state", "downloading");
        pairs[1] = new n7.d_2("received", received);
        LinkedHashMap state = o7.s_2.R(mapReleaseToMap, o7.s_2.Q(pairs));
        long id = this.downloadId;
        updater.publishState(id, state);
        return n7.j_2.a;
    }
}
