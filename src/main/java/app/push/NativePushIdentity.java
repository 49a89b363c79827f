/*
 * Value object holding a device id and a proof string, validated on construction, whose toString
 * hides both.
 */
package app.push;

import app.errors.ErrorLog;

import app.sets.SetFactory;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Kind 0 holds a device id and its proof; any other kind holds a session value and a digest of both inputs.
public final class NativePushIdentity {
    public final int kind;
    public final String deviceId;
    public final String proof;

    public NativePushIdentity(String first, int kind, String second) {
        this.kind = kind;
        // Only kind 1 derives the proof; kind 0 and every other kind store the two strings as
        // given.
        switch (kind) {
            case 1:
                this.deviceId = second;
                // Kind 1 needs a non-blank first string of at most 32768 chars and a second string
                // of 2 to 32768 chars, and it sets deviceId to the second string.
                if (!StringsKt.isBlank(first) && first.length() <= 32768) {
                    int length = second.length();
                    if (2 <= length && length < 32769) {
                        // Length prefixes keep inputs apart: ("ab", "xyz") digests "2:ab3:xyz",
                        // while ("a", "bxyz") digests "1:a4:bxyz".
                        this.proof = ErrorLog.digest(first.length() + ":" + first + second.length() + ":" + second);
                        return;
                    }
                }
                throw new IllegalArgumentException("Failed requirement.");
            default:
                Intrinsics.checkNotNullParameter(first, "deviceId");
                Intrinsics.checkNotNullParameter(second, "proof");
                this.deviceId = first;
                this.proof = second;
                // SetFactory.hasValidFormat must accept the device id with 32 and the proof with
                // 64, or construction fails.
                if (!SetFactory.hasValidFormat(32, first)
                        || !SetFactory.hasValidFormat(64, second)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                return;
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return "NativePushIdentity(redacted)";
            default:
                return "NativePushSession(redacted)";
        }
    }
}
