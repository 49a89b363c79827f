/*
 * Keeps caption data for downloads encrypted on disk under the no-backup files directory, one
 * AtomicFile per record, with getCaptionFile resolving the path for both directions. writeCaptions
 * serializes a NativeCaption with DataOutputStream and seals it with AES-GCM under the key from
 * getOrCreateKey, binding owner, id and contentId as associated data. It writes the IV plus the
 * ciphertext atomically. readCaptions reads that file back and hands the bytes and the same key to
 * ErrorLog.decryptCaption. A caller-supplied ConditionTask is checked several times during a write
 * so that the write can be abandoned. getMimeTypeFlags is a separate static helper that maps image
 * MIME types to renderer capability values by API level.
 */
package bitmapdecode;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.welriza.welriza_app.MainActivity;

import app.push.ConditionTask;
import app.push.NativeCaption;
import app.push.NativeDownloadRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import logs.ErrorLog;

import media.MimeTypes;
import media.TrackFormat;

import renderer.RendererCapabilities;

import kotlin.text.Charsets;

import util.Util;

public final class EncryptedCaptionStore {
    public final MainActivity activity;

    /**
     * The path is native-captions/<owner>/<id>.sealed. An invalid record throws
     * IllegalArgumentException. A directory that cannot be created, or a path whose canonical form
     * differs, throws IllegalStateException.
     */
    public AtomicFile getCaptionFile(NativeDownloadRecord nativeDownloadRecord) throws IOException {
        if (nativeDownloadRecord.isValid()) {
            File captionsDir = new File(this.activity.getNoBackupFilesDir(), "native-captions");
            // mkdirs returns false for a directory that already exists, so isDirectory accepts
            // that case; a plain file at this path fails both and throws.
            if (captionsDir.mkdirs() || captionsDir.isDirectory()) {
                // Refuse paths whose canonical form differs from the absolute one
                if (!Intrinsics.areEqual(captionsDir.getCanonicalFile(), captionsDir.getAbsoluteFile())) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                // The owner becomes the directory name through String.valueOf, e.g. owner 7 gives
                // native-captions/7.
                File ownerDir = new File(captionsDir, String.valueOf(nativeDownloadRecord.owner));
                if (ownerDir.mkdirs() || ownerDir.isDirectory()) {
                    if (!Intrinsics.areEqual(ownerDir.getCanonicalFile(), ownerDir.getAbsoluteFile())) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    File sealedFile = new File(ownerDir, nativeDownloadRecord.id + ".sealed");
                    // Checks the sealed file and its .bak and .new siblings, the names AtomicFile
                    // may use while writing or recovering, so that none of them canonicalizes to a
                    // different path.
                    for (String suffix : CollectionsKt.listOf(new String[]{"", ".bak", ".new"})) {
                        File candidate = new File(sealedFile.getPath() + suffix);
                        if (!Intrinsics.areEqual(candidate.getCanonicalFile(), candidate.getAbsoluteFile())) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                    }
                    return new AtomicFile(sealedFile);
                }
                throw new IllegalStateException("Check failed.".toString());
            }
            throw new IllegalStateException("Check failed.".toString());
        }
        throw new IllegalArgumentException("Failed requirement.".toString());
    }

    /**
     * Returns null when the file cannot be opened, is out of size bounds, or when key lookup or
     * decryptCaption throws anything but an Error; exceptions from getCaptionFile happen before
     * the try and still propagate.
     */
    public NativeCaption readCaptions(NativeDownloadRecord nativeDownloadRecord) throws IOException {
        AtomicFile file = getCaptionFile(nativeDownloadRecord);
        FileInputStream stream;
        try {
            stream = file.openRead();
        } catch (Exception e) {
            return null;
        }
        NativeCaption caption;
        try {
            long size = stream.getChannel().size();
            // Files under 29 bytes, or of 4196353 bytes and more, are rejected before reading.
            if (29 <= size && size < 4196353) {
                byte[] encrypted = ByteStreamsKt.readBytes(stream);
                // The length is checked again on the bytes actually read, because readBytes reads
                // to the end and the file can change after the size query.
                if (encrypted.length <= 4196352) {
                    // getOrCreateKey runs here as well, so a read with no stored key creates one.
                    caption = ErrorLog.decryptCaption(nativeDownloadRecord, encrypted, getOrCreateKey());
                } else {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
            } else {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
        } catch (Throwable th) {
            // Close the stream, keeping close failures as suppressed exceptions
            try {
                CloseableKt.closeFinally(stream, th);
            } catch (Exception e) {
                return null;
            }
            // Errors are rethrown after closing; any other Throwable, including the size checks'
            // IllegalArgumentException, turns into null.
            if (th instanceof Error) {
                throw (Error) th;
            }
            return null;
        }
        try {
            stream.close();
        } catch (Exception e) {
            return null;
        }
        return caption;
    }

    public EncryptedCaptionStore(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Throws IllegalArgumentException for a caption that fails isValid against the record, and
     * IllegalStateException whenever conditionTask returns false; the condition is asked before
     * key lookup, before starting the write, and after writing but before committing.
     */
    public void writeCaptions(NativeDownloadRecord nativeDownloadRecord, NativeCaption nativeCaption, ConditionTask conditionTask) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] sealed;
        if (nativeCaption.isValid(nativeDownloadRecord)) {
            if (!((Boolean) conditionTask.invoke()).booleanValue()) {
                throw new IllegalStateException("Check failed.".toString());
            }
            SecretKey key = getOrCreateKey();
            // Validity is checked again after the condition call and key lookup, before anything
            // is serialized.
            if (nativeCaption.isValid(nativeDownloadRecord)) {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(payload);
                try {
                    // Payload layout: contentId as a long, sourceVariant in modified UTF, trackId
                    // as a long, language and label in modified UTF, then the content's UTF-8 byte
                    // count as an int and those bytes; writeUTF throws for a string whose encoding
                    // exceeds 65535 bytes.
                    dataOutputStream.writeLong(nativeCaption.contentId);
                    dataOutputStream.writeUTF(nativeCaption.sourceVariant);
                    dataOutputStream.writeLong(nativeCaption.trackId);
                    dataOutputStream.writeUTF(nativeCaption.language);
                    dataOutputStream.writeUTF(nativeCaption.label);
                    byte[] bytes = nativeCaption.content.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    dataOutputStream.writeInt(bytes.length);
                    dataOutputStream.write(bytes);
                } catch (Throwable th) {
                    // closeFinally closes the stream and attaches any close failure to th as
                    // suppressed before th is rethrown.
                    CloseableKt.closeFinally(dataOutputStream, th);
                    throw th;
                }
                dataOutputStream.close();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the provider generates a fresh one for this encryption, read
                // back afterwards with getIV.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // Example: owner 7, id 42 and contentId 9001 give
                // "exampleapp.caption.v1|7|42|9001"; decryption must supply the same bytes as
                // associated data or GCM authentication fails.
                byte[] aad = ("exampleapp.caption.v1|" + nativeDownloadRecord.owner + "|" + nativeDownloadRecord.id + "|" + nativeDownloadRecord.contentId).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(aad, "getBytes(...)");
                cipher.updateAAD(aad);
                // The sealed bytes carry no IV length, so the IV must have the fixed length of 12;
                // any other length throws IllegalArgumentException.
                if (cipher.getIV().length == 12) {
                    byte[] iv = cipher.getIV();
                    Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
                    byte[] ciphertext = cipher.doFinal(payload.toByteArray());
                    Intrinsics.checkNotNullExpressionValue(ciphertext, "doFinal(...)");
                    // Stored as IV followed by the ciphertext
                    sealed = ArraysKt.plus(iv, ciphertext);
                    AtomicFile file = getCaptionFile(nativeDownloadRecord);
                    if (!((Boolean) conditionTask.invoke()).booleanValue()) {
                        throw new IllegalStateException("Check failed.".toString());
                    }
                    // startWrite writes to a side file; finishWrite commits it over the sealed
                    // file, and failWrite discards it and leaves the previous file in place.
                    FileOutputStream stream = file.startWrite();
                    try {
                        stream.write(sealed);
                        // A false condition here throws inside the try, so the written bytes are
                        // discarded through failWrite instead of being committed.
                        if (!((Boolean) conditionTask.invoke()).booleanValue()) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        file.finishWrite(stream);
                        return;
                    } catch (Exception e) {
                        file.failWrite(stream);
                        throw e;
                    }
                } else {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
            } else {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
        } else {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    /**
     * Returns the SecretKey stored in the Android Keystore under the fixed alias, or generates a
     * 256-bit AES key there, limited to GCM without padding for encryption and decryption.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load((KeyStore.LoadStoreParameter) null);
        Key existingKey = keyStore.getKey("welriza.download-captions.v1", (char[]) null);
        // An entry under the alias that is not a SecretKey is treated as absent.
        SecretKey existingSecretKey = existingKey instanceof SecretKey ? (SecretKey) existingKey : null;
        if (existingSecretKey != null) {
            return existingSecretKey;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("welriza.download-captions.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build());
        SecretKey generateKey = generator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generateKey, "generateKey(...)");
        return generateKey;
    }

    /**
     * Returns create(0, 0, 0, 0) for a missing or non-image MIME type, create(4, 0, 0, 0) for the
     * listed image types at their API levels, and create(1, 0, 0, 0) for any other image type.
     */
    public static int getMimeTypeFlags(TrackFormat format) {
        String sampleMimeType = format.sampleMimeType;
        if (sampleMimeType != null && MimeTypes.isImage(sampleMimeType)) {
            String mimeType = format.sampleMimeType;
            String deviceInfo = Util.DEVICE_INFO;
            switch (mimeType) {
                case "image/avif":
                    // AVIF needs API 34 and HEIF/HEIC needs API 26; below those levels the break
                    // falls through to create(1, 0, 0, 0), e.g. image/heic on API 25.
                    if (Build.VERSION.SDK_INT >= 34) {
                        return RendererCapabilities.create(4, 0, 0, 0);
                    }
                    break;
                case "image/webp":
                case "image/jpeg":
                case "image/png":
                case "image/bmp":
                    return RendererCapabilities.create(4, 0, 0, 0);
                case "image/heif":
                case "image/heic":
                    if (Build.VERSION.SDK_INT >= 26) {
                        return RendererCapabilities.create(4, 0, 0, 0);
                    }
                    break;
            }
            return RendererCapabilities.create(1, 0, 0, 0);
        }
        return RendererCapabilities.create(0, 0, 0, 0);
    }
}
