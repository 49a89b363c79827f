package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * SharedPreferences file whose values are sealed with AES-256-GCM under a key kept in the
 * AndroidKeyStore. A stored value is Base64 (NO_WRAP) of IV[12] followed by ciphertext and tag; the
 * associated data is prefsFile + "|" + key, so a value cannot be moved to another key or file.
 */
public final class EncryptedPrefs {
    // Two stores that share an alias must not both create its key.
    private static final Object KEY_LOCK = new Object();

    public final String prefsFile;
    public final String keystoreAlias;
    public final Set<String> allowedKeys;
    public final int maxChars;
    private final SharedPreferences prefs;

    /**
     * The session store: nonce, cookies and offlineOwner, each at most 32768 characters.
     */
    public EncryptedPrefs(Context context) {
        this(context, "encrypted_session", "welriza.session.v1", app.sets.SetFactory.setOf(new String[]{"nonce", "cookies", "offlineOwner"}), 32768);
    }

    public EncryptedPrefs(Context context, String prefsFile, String keystoreAlias, Set<String> allowedKeys, int maxChars) {
        this.prefsFile = prefsFile;
        this.keystoreAlias = keystoreAlias;
        this.allowedKeys = allowedKeys;
        this.maxChars = maxChars;
        this.prefs = context.getApplicationContext().getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent. A value that fails to decode, authenticate or fit the cap throws
     * IllegalStateException.
     */
    public String read(String key) {
        checkKey(key);
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        String value;
        try {
            byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
            if (sealed.length < 12 + 16) {
                throw new IllegalStateException("Sealed value too short");
            }
            SecretKey secretKey = existingKey(keystoreAlias);
            if (secretKey == null) {
                throw new IllegalStateException("Keystore key missing");
            }
            value = new String(AppUtils.decryptAesGcm(sealed, aad(key), secretKey), StandardCharsets.UTF_8);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable encrypted value", e);
        }
        if (value.length() > maxChars) {
            throw new IllegalStateException("Stored value over the limit");
        }
        return value;
    }

    public void write(String key, String value) {
        checkKey(key);
        if (value.length() > maxChars) {
            throw new IllegalArgumentException("Value over the limit");
        }
        String stored;
        try {
            byte[] sealed = AppUtils.encryptAesGcm(value.getBytes(StandardCharsets.UTF_8), aad(key), getOrCreateKey(keystoreAlias));
            stored = Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
        if (!prefs.edit().putString(key, stored).commit()) {
            throw new IllegalStateException("Write not committed");
        }
    }

    public void clear() {
        if (!prefs.edit().clear().commit()) {
            throw new IllegalStateException("Clear not committed");
        }
    }

    private void checkKey(String key) {
        if (!allowedKeys.contains(key)) {
            throw new IllegalArgumentException("Key not allowed");
        }
    }

    private String aad(String key) {
        return prefsFile + "|" + key;
    }

    private static SecretKey existingKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load((KeyStore.LoadStoreParameter) null);
        Key existing = keyStore.getKey(alias, (char[]) null);
        return existing instanceof SecretKey ? (SecretKey) existing : null;
    }

    /**
     * Purpose 3 is encrypt|decrypt; AES-256, GCM, no padding, as for the caption store's key.
     * The resume-frame store keeps its key here too.
     */
    public static SecretKey getOrCreateKey(String alias) throws Exception {
        synchronized (KEY_LOCK) {
            SecretKey existing = existingKey(alias);
            if (existing != null) {
                return existing;
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build());
            return generator.generateKey();
        }
    }
}
