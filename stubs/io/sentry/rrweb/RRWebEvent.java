// Stand-in for io.sentry.rrweb.RRWebEvent; compile-only.
package io.sentry.rrweb;

public class RRWebEvent {
}
