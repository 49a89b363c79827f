/*
 * Immutable pair of a boolean and a long time value in milliseconds; note the constructor takes
 * the time first.
 */
package app.push;

public final class TimedFlag {
    public final boolean flag;
    public final long timeMillis;

    public TimedFlag(long timeMillis, boolean flag) {
        this.flag = flag;
        this.timeMillis = timeMillis;
    }
}
