/*
 * Lets code that holds only a Function0 ask NativeDownloadManager whether a transfer may continue.
 * The flag and Ref holders are kept by reference, so values set through them elsewhere are what
 * canContinue receives at each call.
 */
package app.push;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import c8.h_2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Ref;

/**
 * Wraps NativeDownloadManager.canContinue as a no-argument function over the five
 * captured values. Each invoke re-evaluates it and returns a boxed Boolean.
 */
public final class TransferRunnable extends FunctionReferenceImpl implements Function0 {
    public final AtomicBoolean finished;
    public final Ref.LongRef startTime;
    public final Ref.BooleanRef retryFlag;
    public final NativeDownloadManager transfers;
    public final JSONObject payload;

    public TransferRunnable(AtomicBoolean finished, Ref.LongRef startTime, Ref.BooleanRef retryFlag, NativeDownloadManager transfers, JSONObject payload) {
        // Kotlin reference metadata: arity 0, owner, name and JVM signature; invoke does not read
        // any of them.
        super(0, h_2.class, "current", "run$lambda$1$current(Ljava/util/concurrent/atomic/AtomicBoolean;Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/welriza/welriza_app/NativeDirectTransfers;Lorg/json/JSONObject;)Z", 0);
        this.finished = finished;
        this.startTime = startTime;
        this.retryFlag = retryFlag;
        this.transfers = transfers;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        // Function0.invoke must return an Object, so the primitive result is boxed.
        return Boolean.valueOf(NativeDownloadManager.canContinue(this.finished, this.startTime, this.retryFlag, this.transfers, this.payload));
    }
}
