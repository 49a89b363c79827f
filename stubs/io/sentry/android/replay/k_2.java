// Stand-in for a Sentry segment-rotation predicate (R8 name k_2); compile-only.
package io.sentry.android.replay;

import io.sentry.android.replay.capture.h_2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public class k_2 implements Function1<Object, Boolean> {
    public k_2(long cutoff, h_2 recorder, Ref.BooleanRef changed, int kind) {
    }

    @Override
    public Boolean invoke(Object segment) {
        return Boolean.FALSE;
    }
}
