/*
 * Holds a token with its creation time, exposing only a comparison against a candidate string and
 * a toString that never shows the token.
 */
package app.push;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class NativePushAccount {
    public final int kind;
    public final long createdAt;
    public final String token;

    /**
     * Argument order chooses the kind: (long, String) gives kind 0 and (String, long) gives kind
     * 1, which only changes the toString label.
     */
    public NativePushAccount(long createdAt, String token) {
        this.kind = 0;
        this.createdAt = createdAt;
        this.token = token;
    }

    // Constant-time comparison of the stored token with the given value.
    public boolean matches(String password) {
        // A null candidate gives false; otherwise both sides are compared as UTF-8 bytes, and
        // MessageDigest.isEqual also returns false when the lengths differ.
        if (password != null) {
            Charset charset = Charsets.UTF_8;
            byte[] bytes = this.token.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] bytes2 = password.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
            if (MessageDigest.isEqual(bytes, bytes2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 0:
                return "NativePushAccount(redacted)";
            default:
                return "NativePushVerifiedAccount(redacted)";
        }
    }

    public NativePushAccount(String token, long createdAt) {
        this.kind = 1;
        this.token = token;
        this.createdAt = createdAt;
    }
}
