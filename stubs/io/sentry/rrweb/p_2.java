// Stand-in for a Sentry rrweb segment event (R8 name p_2); compile-only.
package io.sentry.rrweb;

public class p_2 extends RRWebEvent {
    public int k;
}
