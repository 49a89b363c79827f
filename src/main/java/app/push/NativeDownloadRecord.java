/*
 * Holds one download's metadata as an immutable value. isValid checks ranges, formats and text
 * lengths, and equals, hashCode and toString cover all eleven fields.
 */
package app.push;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;

public final class NativeDownloadRecord {
    public final long owner;
    public final long id;
    public final long downloadId;
    public final long contentId;
    public final String relativeName;
    public final String title;
    public final String label;
    public final long createdAt;
    /**
     * Unlike the id fields and createdAt, this may be zero but not negative.
     */
    public final long expectedTotal;
    public final String sourceVariant;
    public final String transport;

    public NativeDownloadRecord(long owner, long id, long downloadId, long contentId, String relativeName, String title, String label, long createdAt, long expectedTotal, String sourceVariant, String transport) {
        this.owner = owner;
        this.id = id;
        this.downloadId = downloadId;
        this.contentId = contentId;
        this.relativeName = relativeName;
        this.title = title;
        this.label = label;
        this.createdAt = createdAt;
        this.expectedTotal = expectedTotal;
        this.sourceVariant = sourceVariant;
        this.transport = transport;
    }

    /**
     * Any failed check returns false; a null relativeName, title or label throws
     * NullPointerException instead.
     */
    public final boolean isValid() {
        // For example, expectedTotal 0 passes this check, while id 0 or createdAt -1 fails it.
        if (this.owner <= 0 || this.id <= 0 || this.downloadId <= 0 || this.contentId <= 0 || this.createdAt <= 0 || this.expectedTotal < 0) {
            return false;
        }
        String sourceVariant = this.sourceVariant;
        String transport = this.transport;
        // A transport, when set, must be "range-v1" and come with a source variant.
        if (transport != null && (!transport.equals("range-v1") || sourceVariant == null)) {
            return false;
        }
        if (sourceVariant != null) {
            // The variant must be 1 to 80 letters, digits, underscores or hyphens, so "hls_720-a"
            // passes and "720p.hls" fails on the dot; the pattern is compiled on every call.
            Pattern variantPattern = Pattern.compile("^[a-zA-Z0-9_-]{1,80}$");
            if (!variantPattern.matcher(sourceVariant).matches()) {
                return false;
            }
        }
        // The name must be exactly 32 lowercase hex digits followed by ".mp4"; uppercase hex, a
        // different extension, or any "/" makes the match fail.
        Pattern namePattern = Pattern.compile("^[a-f0-9]{32}\\.mp4$");
        String relativeName = this.relativeName;
        if (!namePattern.matcher(relativeName).matches()) {
            return false;
        }
        String title = this.title;
        int length = title.length();
        // Title and label must each be 1 to 160 UTF-16 chars.
        if (1 <= length && length < 161) {
            String label = this.label;
            int variantLength = label.length();
            if (1 <= variantLength && variantLength < 161) {
                List texts = CollectionsKt.listOf(new String[]{title, label});
                if (!texts.isEmpty()) {
                    Iterator it = texts.iterator();
                    while (it.hasNext()) {
                        CharSequence charSequence = (String) it.next();
                        for (int i = 0; i < charSequence.length(); i++) {
                            char charAt = charSequence.charAt(i);
                            // Control characters are not allowed.
                            if ((charAt < ' ') || charAt == 127) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        }
        // Reached when title or label length is out of range.
        return false;
    }

    @Override
    public final boolean equals(Object other) {
        // Strings are compared with Objects.equals, so two null sourceVariant or transport values
        // count as equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeDownloadRecord)) {
            return false;
        }
        NativeDownloadRecord nativeDownloadRecord = (NativeDownloadRecord) other;
        if (this.owner != nativeDownloadRecord.owner) {
            return false;
        }
        if (this.id != nativeDownloadRecord.id) {
            return false;
        }
        if (this.downloadId != nativeDownloadRecord.downloadId) {
            return false;
        }
        if (this.contentId != nativeDownloadRecord.contentId) {
            return false;
        }
        if (!Objects.equals(this.relativeName, nativeDownloadRecord.relativeName)) {
            return false;
        }
        if (!Objects.equals(this.title, nativeDownloadRecord.title)) {
            return false;
        }
        if (!Objects.equals(this.label, nativeDownloadRecord.label)) {
            return false;
        }
        if (this.createdAt != nativeDownloadRecord.createdAt) {
            return false;
        }
        if (this.expectedTotal != nativeDownloadRecord.expectedTotal) {
            return false;
        }
        if (!Objects.equals(this.sourceVariant, nativeDownloadRecord.sourceVariant)) {
            return false;
        }
        if (!Objects.equals(this.transport, nativeDownloadRecord.transport)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with a multiplier of 31 in the same order as equals; relativeName,
        // title and label are dereferenced directly, so a null in any of them throws
        // NullPointerException.
        int combine = (this.label.hashCode() + (this.title.hashCode() + (this.relativeName.hashCode() + (Long.hashCode(this.contentId) + (Long.hashCode(this.downloadId) + (Long.hashCode(this.id) + Long.hashCode(this.owner) * 31) * 31) * 31) * 31) * 31) * 31) * 31;
        int hashCode = (Long.hashCode(this.expectedTotal) + ((Long.hashCode(this.createdAt) + combine) * 31)) * 31;
        int transportHash = 0;
        String sourceVariant = this.sourceVariant;
        // A null sourceVariant or transport adds 0 instead of throwing.
        int withSourceVariant = (hashCode + (sourceVariant == null ? 0 : sourceVariant.hashCode())) * 31;
        String transport = this.transport;
        if (transport != null) {
            transportHash = transport.hashCode();
        }
        return withSourceVariant + transportHash;
    }

    @Override
    public final String toString() {
        StringBuilder m = new StringBuilder("NativeDownloadRecord(owner=");
        m.append(this.owner);
        m.append(", id=");
        m.append(this.id);
        m.append(", downloadId=");
        m.append(this.downloadId);
        m.append(", contentId=");
        m.append(this.contentId);
        m.append(", relativeName=");
        m.append(this.relativeName);
        m.append(", title=");
        m.append(this.title);
        m.append(", label=");
        m.append(this.label);
        m.append(", createdAt=");
        m.append(this.createdAt);
        m.append(", expectedTotal=");
        m.append(this.expectedTotal);
        m.append(", sourceVariant=");
        m.append(this.sourceVariant);
        m.append(", transport=");
        m.append(this.transport);
        m.append(")");
        return m.toString();
    }
}
