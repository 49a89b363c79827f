package logs;

import app.push.NativeCaption;
import app.push.NativeDownloadRecord;
import app.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

/**
 * Opens a caption sealed by EncryptedCaptionStore.writeCaptions: IV[12], then AES-GCM ciphertext
 * and tag over contentId, sourceVariant, trackId, language, label and the length-prefixed content.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    /**
     * Any authentication failure, malformed field, trailing byte or caption that fails isValid
     * throws; the caller reports that as no caption.
     */
    public static NativeCaption decryptCaption(NativeDownloadRecord nativeDownloadRecord, byte[] sealed, SecretKey key) throws Exception {
        if (sealed.length <= 12) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] plain = AppUtils.decryptAesGcm(sealed, "exampleapp.caption.v1|" + nativeDownloadRecord.owner + "|" + nativeDownloadRecord.id + "|" + nativeDownloadRecord.contentId, key);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(plain));
        long contentId = input.readLong();
        String sourceVariant = input.readUTF();
        long trackId = input.readLong();
        String language = input.readUTF();
        String label = input.readUTF();
        int length = input.readInt();
        if (length < 0 || length > 4194304) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] content = new byte[length];
        input.readFully(content);
        if (input.read() != -1) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        NativeCaption caption = new NativeCaption(contentId, sourceVariant, trackId, language, label, new String(content, StandardCharsets.UTF_8));
        if (!caption.isValid(nativeDownloadRecord)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return caption;
    }
}
