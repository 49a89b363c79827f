/*
 * Packs a condition check over two long values into a Function0, chosen by kind: kinds 0 and 1 run
 * the same lease test on a NativeDownloadBridge, and any other kind checks an AppUpdater
 * generation and deadline.
 */
package app.push;

import android.os.SystemClock;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ConditionTask implements Function0 {

    public final int kind;
    public final Object owner;
    public final long firstArg;
    public final long secondArg;

    public ConditionTask(Object owner, long first, long second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.firstArg = first;
        this.secondArg = second;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return mediumQueue();
            case 1: return highQueue();
            default: return updateReady();
        }
    }

    private Boolean mediumQueue() {
        var download = (NativeDownloadBridge) owner;
        long downloadId = firstArg;
        long generation = secondArg;
        // True only while the bridge is not released and its leases still match this id and
        // generation pair.
        return !download.released && download.leases.matches(downloadId, generation);
    }

    private Boolean highQueue() {
        var download = (NativeDownloadBridge) owner;
        long downloadId = firstArg;
        long generation = secondArg;
        return !download.released && download.leases.matches(downloadId, generation);
    }

    private Object updateReady() {
        var updater = (AppUpdater) owner;
        long generation = firstArg;
        long deadline = secondArg;
        updater.ensureCurrent(generation);
        // ensureCurrent runs first, then the deadline is strict: with deadline 5000, a clock of
        // 4999 passes and 5000 throws.
        if (SystemClock.elapsedRealtime() >= deadline) throw new IllegalArgumentException("Failed requirement.");
        return Unit.INSTANCE;
    }
}
