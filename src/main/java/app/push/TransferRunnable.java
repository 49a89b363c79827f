package app.push;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import app.collections.g_2;
import app.collections.h_2;
import app.collections.o;
import app.collections.q_2;

/**
 * Wraps NativeDirectTransfers.run$lambda$1$current as a no-argument function over the five
 * captured values. Each invoke re-evaluates it and returns a boxed Boolean.
 */
public final class TransferRunnable extends g_2 implements Function0 {
    public final AtomicBoolean finished;
    public final q_2 startTime;
    public final o retryFlag;
    public final NativeDirectTransfers transfers;
    public final JSONObject payload;

    public TransferRunnable(AtomicBoolean finished, q_2 startTime, o retryFlag, NativeDirectTransfers transfers, JSONObject payload) {
        // The 0 arity and the descriptor name the wrapped method and its parameter types. Keep
        // them in step with that method's signature.
        super(0, h_2.class, "current", "run$lambda$1$current(Ljava/util/concurrent/atomic/AtomicBoolean;Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/welriza/welriza_app/NativeDirectTransfers;Lorg/json/JSONObject;)Z", 0);
        this.finished = finished;
        this.startTime = startTime;
        this.retryFlag = retryFlag;
        this.transfers = transfers;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        return Boolean.valueOf(NativeDirectTransfers.run$lambda$1$current(this.finished, this.startTime, this.retryFlag, this.transfers, this.payload));
    }
}
