package app.util

import android.graphics.Bitmap
import app.push.NativeDownloadFileProof
import app.push.NativeDownloadRecord
import app.push.NativePushPreferences
import app.push.PushPayload
import app.sets.SetFactory
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.SecretKey

/**
 * The app's shared checks and helpers: download URL and file rules, verified copies, AES-GCM
 * sealing of resume frames, push data checks and bitmap decoding.
 */
object AppUtils {

    /**
     * True for a URL on the download origin: scheme, host and port equal the setting
     * welriza.download.origin; without the setting, any https URL. No user-info or fragment, at
     * most 2048 chars, no control chars.
     */
    @JvmStatic
    fun isAllowedUrl(url: String): Boolean {
        if (url.length > 2048 || url.any { it < ' ' || it == '\u007f' }) return false
        return try {
            val uri = java.net.URI(url)
            val origin = System.getProperty("welriza.download.origin")?.let { java.net.URI(it) }
            val host = uri.host
            uri.isAbsolute && !host.isNullOrEmpty() && uri.rawUserInfo == null && uri.rawFragment == null &&
                if (origin == null) uri.scheme.equals("https", true) else uri.scheme.equals(origin.scheme, true) &&
                    host.equals(origin.host, true) && effectivePort(uri) == effectivePort(origin)
        } catch (e: Exception) {
            false
        }
    }

    private fun effectivePort(uri: java.net.URI): Int =
        if (uri.port != -1) uri.port else if (uri.scheme.equals("https", true)) 443 else 80

    /**
     * root/<owner>/<name> when the proof says the download finished whole and the file is an MP4 of
     * exactly that length; otherwise null. It never throws.
     */
    @JvmStatic
    fun openVerifiedMp4(root: File, proof: NativeDownloadFileProof): File? {
        return try {
            val ownerDir = File(root, proof.owner.toString())
            val file = File(ownerDir, proof.relativeName)
            val length = file.length()
            val header = ByteArray(8)
            if (proof.owner <= 0 || !Regex("^[a-f0-9]{32}\\.mp4$").matches(proof.relativeName) ||
                file.canonicalFile != file.absoluteFile || file.canonicalFile.parentFile != ownerDir.canonicalFile ||
                !proof.successful || !file.isFile || length <= 0L ||
                proof.bytesReceived != length || proof.managerTotal != length ||
                (proof.expectedTotal != 0L && proof.expectedTotal != length) ||
                java.io.RandomAccessFile(file, "r").use { it.read(header) } != 8 ||
                String(header, 4, 4, Charsets.US_ASCII) != "ftyp"
            ) null else file
        } catch (e: Exception) {
            null
        }
    }

    /** The first record with this owner and this id, or null. */
    @JvmStatic
    fun findRecord(owner: Long, id: Long, records: List<*>): NativeDownloadRecord? {
        return records.firstOrNull { it is NativeDownloadRecord && it.owner == owner && it.id == id } as NativeDownloadRecord?
    }

    /**
     * Copies at most expectedBytes in reads of up to 64 KiB, checking shouldContinue before each
     * read and reporting (received, expected) after each write. At the end the count must equal
     * expectedBytes and the lowercase hex SHA-256 must equal sha256Hex; then the output is flushed
     * and, for a file, synced.
     */
    @JvmStatic
    fun copyVerifiedStream(
        input: InputStream,
        output: OutputStream,
        expectedBytes: Long,
        sha256Hex: String,
        shouldContinue: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ) {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var total = 0L
        while (true) {
            check(shouldContinue())
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            check(total <= expectedBytes) { "Too many bytes" }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            progress(total, expectedBytes)
        }
        check(total == expectedBytes) { "Size mismatch" }
        check(digest.digest().joinToString("") { "%02x".format(it) } == sha256Hex) { "Hash mismatch" }
        output.flush()
        (output as? java.io.FileOutputStream)?.fd?.sync()
    }

    /** IV(12) ‖ ciphertext ‖ tag(16), with aad (UTF-8) as the associated data. */
    @JvmStatic
    fun encryptAesGcm(plain: ByteArray, aad: String, key: SecretKey): ByteArray {
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key)
        // The IV is stored without a length prefix, so its size must be 12.
        check(cipher.iv.size == 12) { "Unexpected IV length" }
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.iv + cipher.doFinal(plain)
    }

    /** Reverses encryptAesGcm; a changed byte, another aad or another key throws. */
    @JvmStatic
    fun decryptAesGcm(sealed: ByteArray, aad: String, key: SecretKey): ByteArray {
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, javax.crypto.spec.GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    /**
     * A native push's data: only reserved keys, String values of at most 1024 chars (what the inbox
     * can store), v "2", a type, notification_id in [1, 2^53), a 64-hex binding, title and body
     * not blank.
     */
    @JvmStatic
    fun isValidNotificationData(data: Map<*, *>?): Boolean {
        if (data == null || !PushPayload.reservedKeys.containsAll(data.keys) ||
            data.values.any { it !is String || it.length > 1024 }) return false
        val id = data["notification_id"] as String?
        return data["v"] == "2" && data["type"] != null && id != null && Regex("[1-9][0-9]{0,15}").matches(id) &&
            id.toLong() < 9_007_199_254_740_992L && SetFactory.hasValidFormat(64, data["binding"] as String? ?: "") &&
            !(data["title"] as String?).isNullOrBlank() && !(data["body"] as String?).isNullOrBlank()
    }

    @JvmStatic
    fun toPreferenceMap(preferences: NativePushPreferences): Map<String, Any?> = mapOf(
        "subscription_expiry" to preferences.subscriptionExpiry,
        "new_episode" to preferences.newEpisode,
        "person_release" to preferences.personRelease,
    )

    /**
     * Decodes the first length bytes at the power-of-two sample size that brings the longer side to
     * targetSize or less, then turns the bitmap as its EXIF orientation says.
     */
    @JvmStatic
    @Throws(java.io.IOException::class)
    fun decodeOrientedBitmap(bytes: ByteArray, length: Int, targetSize: Int): Bitmap {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, length, bounds)
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > targetSize) sampleSize *= 2
        val options = android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, length, options)
            ?: throw media.ParserException("Could not decode image data")
        val exif = android.media.ExifInterface(java.io.ByteArrayInputStream(bytes, 0, length))
        val matrix = android.graphics.Matrix()
        when (exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 1)) {
            2 -> matrix.setScale(-1f, 1f)
            3 -> matrix.setRotate(180f)
            4 -> matrix.setScale(1f, -1f)
            5 -> matrix.apply { setRotate(90f); postScale(-1f, 1f) }
            6 -> matrix.setRotate(90f)
            7 -> matrix.apply { setRotate(270f); postScale(-1f, 1f) }
            8 -> matrix.setRotate(270f)
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
