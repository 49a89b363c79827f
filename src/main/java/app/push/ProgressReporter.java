/*
 * Function1 callback that receives a Long count of received bytes. Each call rebuilds the
 * release's map through AppUpdater.releaseToMap and adds a "downloading" state and the count. It
 * then publishes the map under the download id fixed at construction.
 */
package app.push;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

// Publishes the release state together with the number of bytes received so far.
public final class ProgressReporter implements Function1 {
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
        Pair[] pairs = new Pair[2];
        Long received = (Long) obj;
        // getClass() acts as a null check: a null count throws NullPointerException before
        // anything is published.
        received.getClass();
        AppUpdater updater = this.bridge;
        updater.getClass();
        Map mapReleaseToMap = updater.releaseToMap(this.release);
        pairs[0] = new Pair("state", "downloading");
        pairs[1] = new Pair("received", received);
        // With MapsKt.plus, the right-hand map wins on duplicate keys, so any "state" or
        // "received" entry from releaseToMap is overwritten here.
        LinkedHashMap state = (LinkedHashMap) MapsKt.plus(mapReleaseToMap, MapsKt.mapOf(pairs));
        long id = this.downloadId;
        updater.publishState(id, state);
        return Unit.INSTANCE;
    }
}
