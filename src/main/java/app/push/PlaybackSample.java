/*
 * Holds an immutable pair of a byte count and a time value, with value equality.
 */
package app.push;

public final class PlaybackSample {
    public final long bytes;
    public final long time;

    public PlaybackSample(long bytes, long time) {
        this.bytes = bytes;
        this.time = time;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaybackSample)) {
            return false;
        }
        PlaybackSample playbackSample = (PlaybackSample) other;
        if (this.bytes != playbackSample.bytes) {
            return false;
        }
        if (this.time != playbackSample.time) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes 31 times the hash of bytes plus the hash of time, so bytes 1 and time 2 give 31
        // + 2 = 33.
        return Long.hashCode(this.time) + (Long.hashCode(this.bytes) * 31);
    }

    @Override
    public final String toString() {
        // The time field is printed under the label "at".
        return "Sample(bytes=" + this.bytes + ", at=" + this.time + ")";
    }
}
