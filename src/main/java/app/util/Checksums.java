// The app's SHA-256 hex digest and strong ETag test.
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Checksums {
    private Checksums() {
    }

    /** Lowercase hex SHA-256 of the UTF-8 bytes. */
    public static String sha256Hex(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** A strong entity-tag: 2 to 1024 chars, quoted, inner chars 0x21 or 0x23-0x7E, no W/. */
    public static boolean isStrongEtag(String tag) {
        if (tag == null || tag.length() < 2 || tag.length() > 1024
                || tag.charAt(0) != '"' || tag.charAt(tag.length() - 1) != '"') {
            return false;
        }
        for (int i = 1; i < tag.length() - 1; i++) {
            char c = tag.charAt(i);
            if (c != 0x21 && (c < 0x23 || c > 0x7E)) {
                return false;
            }
        }
        return true;
    }
}
