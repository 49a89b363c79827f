package app.util

import android.graphics.Bitmap
import app.push.NativeDownloadFileProof
import app.push.NativeDownloadRecord
import app.push.NativePushPreferences
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.SecretKey

/**
 * The app's shared checks and helpers: download URL and file rules, verified copies, AES-GCM
 * sealing of resume frames, push data checks and bitmap decoding.
 */
object AppUtils {

    @JvmStatic
    fun isAllowedUrl(url: String): Boolean {
        throw UnsupportedOperationException("issue 9")
    }

    @JvmStatic
    fun openVerifiedMp4(root: File, proof: NativeDownloadFileProof): File? {
        throw UnsupportedOperationException("issue 9")
    }

    @JvmStatic
    fun findRecord(owner: Long, id: Long, records: List<*>): NativeDownloadRecord? {
        throw UnsupportedOperationException("issue 9")
    }

    @JvmStatic
    fun copyVerifiedStream(
        input: InputStream,
        output: OutputStream,
        expectedBytes: Long,
        sha256Hex: String,
        shouldContinue: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ) {
        throw UnsupportedOperationException("issue 5")
    }

    @JvmStatic
    fun encryptAesGcm(plain: ByteArray, aad: String, key: SecretKey): ByteArray {
        throw UnsupportedOperationException("issue 4")
    }

    @JvmStatic
    fun decryptAesGcm(sealed: ByteArray, aad: String, key: SecretKey): ByteArray {
        throw UnsupportedOperationException("issue 4")
    }

    @JvmStatic
    fun isValidNotificationData(data: Map<*, *>?): Boolean {
        throw UnsupportedOperationException("issue 7")
    }

    @JvmStatic
    fun toPreferenceMap(preferences: NativePushPreferences): Map<String, Any?> {
        throw UnsupportedOperationException("issue 6")
    }

    @JvmStatic
    @Throws(java.io.IOException::class)
    fun decodeOrientedBitmap(bytes: ByteArray, length: Int, targetSize: Int): Bitmap {
        throw UnsupportedOperationException("issue 8")
    }
}
