package app.sets;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Ordered read-only sets, and the lowercase-hex format check shared by the push identities.
 */
public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> setOf(T[] elements) {
        return SetsKt.setOf(elements);
    }

    /**
     * True only for exactly length characters, each in [0-9a-f].
     */
    public static boolean hasValidFormat(int length, String value) {
        if (value == null || value.length() != length) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(('0' <= c && c <= '9') || ('a' <= c && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }
}
