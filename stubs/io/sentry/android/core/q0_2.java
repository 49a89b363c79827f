// Stand-in for Sentry BuildInfoProvider (R8 name q0_2); compile-only.
package io.sentry.android.core;

public class q0_2 {
}
