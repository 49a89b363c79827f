/*
 * Caption track belonging to a downloaded item, with isValid as the gate before it is accepted.
 * isValid first requires the record itself to be valid, then checks the caption's own ids,
 * variant, language, label and WEBVTT content. Last, it ties the caption to the record's contentId
 * and sourceVariant. equals, hashCode and toString cover all six fields.
 */
package app.push;

import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class NativeCaption {
    public final long contentId;
    public final String sourceVariant;
    public final long trackId;
    public final String language;
    public final String label;
    public final String content;

    public NativeCaption(long contentId, String sourceVariant, long trackId, String language, String label, String content) {
        this.contentId = contentId;
        this.sourceVariant = sourceVariant;
        this.trackId = trackId;
        this.language = language;
        this.label = label;
        this.content = content;
    }

    /** Checks ids, language tag, label and WEBVTT content (at most 4 MB) against the download record. */
    public final boolean isValid(NativeDownloadRecord nativeDownloadRecord) {
        // An invalid record rejects every caption, whatever the caption contains.
        if (!nativeDownloadRecord.isValid()) {
            return false;
        }
        // Ids must be positive, and sourceVariant must be 1 to 80 letters, digits, '_' or '-'. A
        // language such as "en" or "pt-BR" passes, while "english" fails because the primary tag
        // allows only 2 to 3 letters. The 40-character limit also caps long chains of subtags.
        if (this.contentId <= 0 || this.trackId <= 0 || !Pattern.compile("^[a-zA-Z0-9_-]{1,80}$").matcher(this.sourceVariant).matches() || !Pattern.compile("^[a-zA-Z]{2,3}(-[a-zA-Z0-9]{1,8})*$").matcher(this.language).matches() || this.language.length() > 40) {
            return false;
        }
        int length = this.label.length();
        // The label must be 1 to 80 characters; an empty or longer label falls through to false.
        if (1 <= length && length < 81) {
            for (int i = 0; i < this.label.length(); i++) {
                char cCharAt = this.label.charAt(i);
                // C0 control characters below space and DEL (127) are rejected; all other
                // characters are allowed.
                if (cCharAt < ' ' || cCharAt == 127) {
                    return false;
                }
            }
            String str = this.content;
            // Every char encodes to at least one UTF-8 byte, so a string longer than the limit in
            // chars must also exceed it in bytes; this check avoids encoding a large string first.
            if (str.length() > 4194304) {
                return false;
            }
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            bytes.getClass();
            // The byte limit can still fail after the char check: 2,000,000 three-byte characters
            // make 6,000,000 bytes. Any NUL character also rejects the content.
            if (bytes.length > 4194304 || StringsKt.contains(this.content, (char) 0, false)) {
                return false;
            }
            // find() with a ^ anchor tests only the start of the content. It needs an optional
            // BOM, then "WEBVTT", then a space, tab or line break: "WEBVTT\n" passes, while
            // "WEBVTTX" or a bare "WEBVTT" fails.
            if (!Pattern.compile("^\ufeff?WEBVTT(?:[ \t]|\r?\n)").matcher(this.content).find() || this.contentId != nativeDownloadRecord.contentId) {
                return false;
            }
            String recordVariant = nativeDownloadRecord.sourceVariant;
            // A record without a sourceVariant accepts any caption variant; otherwise the two
            // variants must be equal.
            if (recordVariant == null || this.sourceVariant.equals(recordVariant)) {
                return true;
            }
        }
        return false;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NativeCaption)) {
                return false;
            }
            NativeCaption nativeCaption = (NativeCaption) obj;
            if (this.contentId != nativeCaption.contentId || !Intrinsics.areEqual(this.sourceVariant, nativeCaption.sourceVariant) || this.trackId != nativeCaption.trackId || !Intrinsics.areEqual(this.language, nativeCaption.language) || !Intrinsics.areEqual(this.label, nativeCaption.label) || !Intrinsics.areEqual(this.content, nativeCaption.content)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields in the same order that equals compares them, so equal captions get
        // equal hashes.
        return this.content.hashCode() + (((Long.hashCode(this.trackId) + (Long.hashCode(this.contentId) * 31 + this.sourceVariant.hashCode()) * 31) * 31 + this.language.hashCode()) * 31 + this.label.hashCode()) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("NativeCaption(contentId=");
        sb.append(this.contentId);
        sb.append(", sourceVariant=");
        sb.append(this.sourceVariant);
        sb.append(", trackId=");
        sb.append(this.trackId);
        sb.append(", language=");
        sb.append(this.language);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", content=");
        sb.append(this.content);
        sb.append(")");
        return sb.toString();
    }
}
