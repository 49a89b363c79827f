package app.callbacks;

import app.push.CreatorViewFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Callback whose behaviour is chosen by {@code kind}; kind 3 drops a disposed creator view from its factory. */
public final class DispatchCallback implements Function1 {
    public final int kind;
    public final Object target;

    public DispatchCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 3:
                ((CreatorViewFactory) this.target).views.remove(arg);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
