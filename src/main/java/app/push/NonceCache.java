/*
 * Caches proof that a nonce id matches the nonce the supplier currently returns, storing only that
 * nonce's SHA-256. A version counter rises on every reset and every accepted nonce. accept and
 * lookupNonce take a snapshot under the lock, call the supplier and hash outside it, and commit
 * only if the version has not moved. hold and release bracket periods when no nonce is valid; they
 * must balance, since release throws when nothing is held.
 */
package app.push;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NonceCache {
    public byte[] digest;
    public int holds;
    public long nonceId;
    /**
     * A caller compares this counter with an earlier reading to detect that the cache changed
     * since its snapshot.
     */
    public long version;
    public final NonceSupplier supplier;

    public NonceCache(NonceSupplier nonceSupplier) {
        this.supplier = nonceSupplier;
    }

    public static byte[] sha256(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            Charset charset = StandardCharsets.UTF_8;
            Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
            byte[] bytes = str.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return instance.digest(bytes);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Caches id when str is non-blank, at most 32768 characters and has the same SHA-256 as the
     * supplier's current non-blank nonce; a mismatch clears the cache. Returns false with no
     * change when a hold is active or another change lands between snapshot and commit, for
     * example a snapshot at version 4 after which a hold moved it to 5.
     */
    public final boolean accept(long id, String str) {
        Long snapshot;
        boolean matches;
        synchronized (this) {
            if (this.holds == 0) {
                snapshot = Long.valueOf(this.version);
            } else {
                snapshot = null;
            }
        }
        if (snapshot != null) {
            long snapshotVersion = snapshot.longValue();
            String current = (String) this.supplier.invoke();
            // The digests, not the strings themselves, are compared, using MessageDigest.isEqual.
            if (id > 0 && current != null && !StringsKt.isBlank(current) && !StringsKt.isBlank(str) && str.length() <= 32768 && MessageDigest.isEqual(sha256(current), sha256(str))) {
                matches = true;
            } else {
                matches = false;
            }
            synchronized (this) {
                if (snapshotVersion == this.version && this.holds == 0) {
                    if (!matches) {
                        reset();
                    } else {
                        this.nonceId = id;
                        Intrinsics.checkNotNull(current);
                        this.digest = sha256(current);
                        this.version++;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the cached id only while lookupNonce confirms the supplier's nonce still matches.
     */
    public final Long validNonce() {
        long id;
        synchronized (this) {
            id = this.nonceId;
        }
        if (isValid(id)) {
            return Long.valueOf(id);
        }
        return null;
    }

    /**
     * Each hold also clears the cache; nothing is valid until every hold is released.
     */
    public final synchronized void hold() {
        this.holds++;
        reset();
    }

    public final synchronized void release() {
        if (this.holds > 0) {
            this.holds--;
            reset();
        } else {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * Check that does not call the supplier. True only while id is cached, no hold is active and
     * the version still equals the one a caller got from lookupNonce.
     */
    public final synchronized boolean matches(long id, long expectedVersion) {
        boolean matching;
        if (id > 0 && this.nonceId == id && this.digest != null && this.version == expectedVersion && this.holds == 0) {
            matching = true;
        } else {
            matching = false;
        }
        return matching;
    }

    public final synchronized void reset() {
        this.nonceId = 0L;
        this.digest = null;
        this.version++;
    }

    public final boolean isValid(long id) {
        return lookupNonce(id) != null;
    }

    /**
     * Returns the current version when id is cached and the supplier's nonce still hashes to the
     * stored digest, otherwise null. A changed nonce resets the cache, so later lookups fail
     * without hashing.
     */
    public final Long lookupNonce(long id) {
        Pair snapshot;
        synchronized (this) {
            if (id > 0 && id == this.nonceId && this.digest != null && this.holds == 0) {
                Long snapshotVersion = this.version;
                byte[] snapshotDigest = this.digest;
                Intrinsics.checkNotNull(snapshotDigest);
                snapshot = new Pair(snapshotVersion, snapshotDigest);
            } else {
                snapshot = null;
            }
        }
        if (snapshot == null) {
            return null;
        }
        String current = (String) this.supplier.invoke();
        boolean matches = current != null && !StringsKt.isBlank(current) && MessageDigest.isEqual((byte[]) snapshot.getSecond(), sha256(current));
        synchronized (this) {
            // If the version moved while the supplier ran, the result is discarded and null is
            // returned.
            if (((Number) snapshot.getFirst()).longValue() == this.version && this.holds == 0) {
                if (!matches) {
                    reset();
                } else {
                    return Long.valueOf(this.version);
                }
            }
        }
        return null;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
