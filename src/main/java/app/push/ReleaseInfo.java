package app.push;

import kotlin.jvm.internal.Intrinsics;
import s6.u_2;

/**
 * Value type whose equality and hash cover all seven fields.
 */
public final class ReleaseInfo {
    public final String version;
    public final String notes;
    public final long code;
    public final String url;
    public final long bytes;
    public final String hash;
    public final boolean required;

    public ReleaseInfo(String version, String notes, long code, String url, long bytes, String hash, boolean required) {
        this.version = version;
        this.notes = notes;
        this.code = code;
        this.url = url;
        this.bytes = bytes;
        this.hash = hash;
        this.required = required;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReleaseInfo)) {
            return false;
        }
        ReleaseInfo releaseInfo = (ReleaseInfo) obj;
        if (!Intrinsics.areEqual(this.version, releaseInfo.version) || !Intrinsics.areEqual(this.notes, releaseInfo.notes) || this.code != releaseInfo.code || !Intrinsics.areEqual(this.url, releaseInfo.url) || this.bytes != releaseInfo.bytes || !Intrinsics.areEqual(this.hash, releaseInfo.hash) || this.required != releaseInfo.required) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // version must be non-null because hashCode is called on it directly.
        int iA = u_2.a(this.notes, this.version.hashCode() * 31, 31);
        int iHashCode = Long.hashCode(this.code);
        int iA2 = u_2.a(this.url, (iHashCode + iA) * 31, 31);
        int iHashCode2 = Long.hashCode(this.bytes);
        return Boolean.hashCode(this.required) + u_2.a(this.hash, (iHashCode2 + iA2) * 31, 31);
    }

    /**
     * The text includes every field, url and hash among them, so printing a release shows its
     * download location and checksum.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("Release(version=");
        sb.append(this.version);
        sb.append(", notes=");
        sb.append(this.notes);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", bytes=");
        sb.append(this.bytes);
        sb.append(", hash=");
        sb.append(this.hash);
        sb.append(", required=");
        sb.append(this.required);
        sb.append(')');
        return sb.toString();
    }
}
