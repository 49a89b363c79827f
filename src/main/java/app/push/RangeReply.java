/*
 * Value holder for one HTTP range response: the status, optional validator and range headers, the
 * body length and stream, an optional retry delay, and the ConnectionReleaser for the underlying
 * connection. equals and hashCode cover all seven fields. The three nullable fields are compared
 * null-safely, while input and closer are compared with their own equals and hashCode. toString
 * labels the releaser "close=".
 */
package app.push;

import java.io.InputStream;
import kotlin.jvm.internal.Intrinsics;

public final class RangeReply {
    public final int status;
    public final String etag;
    public final String contentRange;
    public final long length;
    public final InputStream input;
    /**
     * Null when no retry delay is given; equals and hashCode handle the null.
     */
    public final Long retryAfterMillis;
    public final ConnectionReleaser closer;

    public RangeReply(int status, String etag, String contentRange, long length, InputStream input, Long retryAfterMillis, ConnectionReleaser closer) {
        this.status = status;
        this.etag = etag;
        this.contentRange = contentRange;
        this.length = length;
        // Must be non-null, because equals and hashCode call methods on it directly; the same
        // holds for closer.
        this.input = input;
        this.retryAfterMillis = retryAfterMillis;
        this.closer = closer;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof RangeReply) {
            RangeReply other = (RangeReply) obj;
            if (this.status == other.status && Intrinsics.areEqual(this.etag, other.etag) && Intrinsics.areEqual(this.contentRange, other.contentRange) && this.length == other.length && this.input.equals(other.input) && Intrinsics.areEqual(this.retryAfterMillis, other.retryAfterMillis) && this.closer.equals(other.closer)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        int iHashCode = Integer.hashCode(this.status) * 31;
        String etag = this.etag;
        int iHashCode2 = (iHashCode + (etag == null ? 0 : etag.hashCode())) * 31;
        String contentRange = this.contentRange;
        int iHashCode3 = Long.hashCode(this.length);
        // Builds the hash with a 31 multiplier in the same field order that equals uses, so equal
        // replies hash equally.
        int iHashCode4 = (this.input.hashCode() + ((iHashCode3 + ((iHashCode2 + (contentRange == null ? 0 : contentRange.hashCode())) * 31)) * 31)) * 31;
        Long retryAfter = this.retryAfterMillis;
        int iHashCode5 = retryAfter != null ? retryAfter.hashCode() : 0;
        return this.closer.hashCode() + ((iHashCode5 + iHashCode4) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("NativeRangeReply(status=");
        sb.append(this.status);
        sb.append(", etag=");
        sb.append(this.etag);
        sb.append(", contentRange=");
        sb.append(this.contentRange);
        sb.append(", length=");
        sb.append(this.length);
        sb.append(", input=");
        sb.append(this.input);
        sb.append(", retryAfterMillis=");
        sb.append(this.retryAfterMillis);
        sb.append(", close=");
        sb.append(this.closer);
        sb.append(')');
        return sb.toString();
    }
}
