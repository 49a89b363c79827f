package app.support;

import android.content.Context;

import app.binding.BindingState;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> of(T element) {
        return SetsKt.setOf(element);
    }

    /**
     * Schedules or cancels the inbox and renewal jobs to match the stored consent.
     */
    public static void refreshJobs(Context context) {
        throw new UnsupportedOperationException("issue 6");
    }

    /**
     * Applies newly confirmed preferences, then refreshes the jobs.
     */
    public static void applyConsent(Context context, BindingState state) {
        throw new UnsupportedOperationException("issue 6");
    }
}
