/*
 * Immutable description of one release, with value equality over all seven fields.
 * ProgressReporter turns it into a map through AppUpdater.releaseToMap. equals is null-safe
 * through Intrinsics.areEqual, but hashCode calls hashCode on version, notes, url and hash
 * directly, so those four must be non-null. toString begins with "Release(".
 */
package app.push;

import kotlin.jvm.internal.Intrinsics;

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
        // Folds the fields with a 31 multiplier in the same order that equals compares them, so
        // equal releases hash equally.
        int notesHash = (this.version.hashCode() * 31 + this.notes.hashCode()) * 31;
        int codeHash = Long.hashCode(this.code);
        int urlHash = ((codeHash + notesHash) * 31 + this.url.hashCode()) * 31;
        int bytesHash = Long.hashCode(this.bytes);
        // The required flag is added last, after the hash string.
        return Boolean.hashCode(this.required) + ((bytesHash + urlHash) * 31 + this.hash.hashCode()) * 31;
    }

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
