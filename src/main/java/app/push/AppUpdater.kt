/*
 * Runs an in-app update flow that Flutter drives over a method channel. A check fetches a JSON
 * manifest, validates it against the installed package and ABI, and records an available release.
 * A download streams the APK into a per-instance cache directory, verifies it and renames it into
 * place, and install hands that file to the system installer. Work runs on one background thread,
 * and a generation counter tags each run, so cancel, disposal or a newer request makes older work
 * fail at its next ensureCurrent call and stops it from publishing state.
 */
package app.push

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import app.update.finalRelease
import app.update.isApprovedDownloadUrl
import app.util.AppUtils
import com.welriza.welriza_app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class AppUpdater(
    private val activity: MainActivity,
    messenger: BinaryMessenger,
) {
    /**
     * Guards status and pendingRelease; the generation comparison in publishState and the final
     * rename in downloadRelease also run under it, so cancel cannot interleave with them.
     */
    private val lock = Any()
    /**
     * A single thread, so submitted tasks, including the file cleanup queued by cancel, run one
     * after another in submission order.
     */
    @JvmField val executor = Executors.newSingleThreadExecutor()
    @JvmField val channel = MethodChannel(messenger, "welriza/app-update")
    /**
     * Bumped by each accepted check or download and by cancel; background work keeps the value it
     * started with and compares against this.
     */
    private val generation = AtomicLong()
    /**
     * A random UUID per instance gives each updater its own session directory under the cache
     * directory.
     */
    @JvmField val workDir = File(activity.cacheDir, "app-update/session-${UUID.randomUUID()}")
    private val releaseFile = File(workDir, "release.apk")

    private var pendingRelease: ReleaseInfo? = null
    /**
     * Always replaced as a whole map rather than edited in place; getStatus merges installed
     * version data into a copy.
     */
    private var status = mapOf<String, Any?>("state" to "idle")
    /**
     * Set by openConnection so cancel can disconnect it from another thread and unblock a pending
     * read.
     */
    @Volatile @JvmField var activeConnection: HttpURLConnection? = null
    @Volatile @JvmField var disposed = false
    @Volatile @JvmField var resumed = false
    @Volatile private var enabled = true
    @Volatile var installLaunched = false

    init {
        // Every recognised method replies with the current status, even when the action was
        // ignored, such as a download with no pending release; "status" only reads it.
        channel.setMethodCallHandler { call, result ->
        when (call.method) {
            "status" -> Unit
            "check" -> startCheck(false)
            "download" -> startCheck(true)
            "install" -> install()
            "enable" -> enabled = true
            "disable" -> enabled = false
            "cancel" -> cancel()
            else -> {
                result.error("app-update-method", "Invalid native call.", null)
                return@setMethodCallHandler
            }
            }
            result.success(getStatus())
        }
    }

    /**
     * Reads the installed package on each call, so installedVersion and installedCode reflect the
     * package as it is now.
     */
    fun getStatus(): Map<String, Any?> = synchronized(lock) {
        status + mapOf(
            "installedVersion" to installedPackage().versionName.orEmpty(),
            "installedCode" to installedPackage().versionCode(),
        )
    }

    private fun startCheck(download: Boolean) {
        synchronized(lock) {
        // Nothing starts while disabled or disposed, or while a check, download or verification is
        // already in flight.
        if (!enabled || disposed) return
        if (status["state"] in setOf("checking", "downloading", "verifying")) return
        // A download needs a release recorded by an earlier check; a new check clears any previous
        // release first.
        val snapshot = if (download) pendingRelease ?: return else null
            if (!download) pendingRelease = null
            // Downloads start only from available or error, so a ready or permission state needs a
            // fresh check before downloading again.
            if (download && status["state"] !in setOf("available", "error")) return
            // Taking a new generation invalidates any earlier work; a download shows the release
            // details with received set to 0.
            val current = generation.incrementAndGet()
            status = mapOf("state" to if (download) "downloading" else "checking") +
                (snapshot?.let(::releaseToMap).orEmpty()) +
                if (snapshot != null) mapOf("received" to 0L) else emptyMap()
            // Submits the background task with the release snapshot (null for a check), the
            // generation it belongs to, and this updater.
            executor.submit(io.sentry.android.core.c0_2(snapshot, current, this, 2))
        }
    }

    fun fetchManifest(expected: Long) {
        // A wall-clock budget for the whole manifest fetch, checked between reads, each of which
        // can block up to the read timeout.
        val deadline = SystemClock.elapsedRealtime() + MANIFEST_TOTAL_TIMEOUT_MS
        val installedCode = installedPackage().versionCode()
        // The thousands part of the installed version code selects the ABI.
        val parsedAbi = when (installedCode / 1000L) {
            1L -> "armeabi-v7a"
            2L -> "arm64-v8a"
            4L -> "x86_64"
            else -> throw IllegalStateException("Unsupported installation")
        }
        val connection = openConnection(MANIFEST_URL, manifest = true)
        // A missing or unparsable Content-Length yields -1 and passes; the read loop enforces the
        // 32,768-byte cap either way.
        val declaredLength = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
        require(declaredLength <= MAX_MANIFEST_BYTES)
        val document = connection.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                // Checked for every chunk, so cancel or a newer request aborts the read by
                // throwing.
                ensureCurrent(expected)
                require(SystemClock.elapsedRealtime() < deadline)
                val read = input.read(buffer)
                if (read < 0) break
                require(out.size() + read <= MAX_MANIFEST_BYTES)
                out.write(buffer, 0, read)
            }
            String(out.toByteArray(), Charsets.UTF_8)
        }
        ensureCurrent(expected)
        val root = JSONObject(document)
        require(root.getInt("schema") == 1 && root.getString("package") == PACKAGE_NAME && root.getString("channel") == "stable")
        // Only a value that get returns as an Int in 1 to 999 is accepted; one held as Long or
        // Double fails the cast.
        val remoteBuild = (root.get("build") as? Int)
            ?.takeIf { it in 1..999 } ?: throw IllegalArgumentException("Failed requirement.")
        val version = root.getString("version")
        val notes = root.getString("notes")
        require(version.matches(Regex("^\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}$")) && notes.length <= 4_000)
        // A missing minimum_build counts as 0; a present one must be an Int no greater than the
        // remote build.
        val minimum = (if (root.has("minimum_build")) root.get("minimum_build") else 0)
            .let { it as? Int } ?: throw IllegalArgumentException("Failed requirement.")
        require(minimum in 0..remoteBuild)
        // A null from finalRelease means nothing is offered: the pending release is cleared only
        // if this check is still current, and the state becomes current.
        val releaseCode = installedCode.finalRelease(remoteBuild)
            ?: run {
                synchronized(lock) { if (generation.get() == expected) pendingRelease = null }
                // Notes are attached only when the manifest build equals the installed build part,
                // e.g. remote 17 with installed code 2017.
                val currentNotes = (remoteBuild == (installedCode % 1000L).toInt())
                    .takeIf { it }
                    ?.let { mapOf("notes" to notes) } ?: emptyMap()
                publishState(expected, mapOf("state" to "current") + currentNotes)
                return
            }
            val artifact = root.getJSONObject("artifacts").getJSONObject(parsedAbi)
            val url = artifact.getString("url")
            // Bytes must be an integral Number, so 1024.0 parsed as Double is rejected; the size
            // must lie between 1024 bytes and 256 MiB and the hash must be 64 lowercase hex
            // characters.
            val bytes = artifact.get("bytes") as? Number ?: throw IllegalArgumentException("Failed requirement.")
            require(bytes !is Double && bytes !is Float)
            val byteValue = bytes.toLong()
            val hash = artifact.getString("sha256")
        require(url.isApprovedDownloadUrl() && byteValue in 1024L..268_435_456L
                && hash.matches(Regex("^[a-f0-9]{64}$")))
            // The update is required when the installed build is below the manifest's minimum build.
            val release = ReleaseInfo(
                version, notes, releaseCode, url, byteValue, hash, installedCode % 1000L < minimum,
            )
        // The release is stored only if no cancel, newer request or disposal has happened since
        // this check began.
        synchronized(lock) {
            if (generation.get() == expected && !disposed) pendingRelease = release
        }
        publishState(expected, releaseToMap(release) + mapOf("state" to "available"))
    }

    fun downloadRelease(expected: Long, release: ReleaseInfo) {
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        require(workDir.mkdirs() || workDir.isDirectory)
        // Free space must exceed the APK size plus the 32 MiB headroom.
        require(workDir.usableSpace > release.bytes + RESUME_BUFFER_BYTES)
        val deadline = SystemClock.elapsedRealtime() + APK_TOTAL_TIMEOUT_MS
        val part = File(workDir, "release.part")
        // Removes an earlier ready file so a failed download never leaves an old APK at the final
        // path.
        releaseFile.delete()
        val connection = openConnection(release.url, manifest = false)
        val advertised = connection.getHeaderField("Content-Length")?.toLongOrNull()
            ?: throw IllegalArgumentException("Failed requirement.")
        // The server's Content-Length must equal the manifest size exactly; a missing header also
        // fails.
        require(advertised == release.bytes)
        connection.inputStream.use { input ->
            FileOutputStream(part).use { output ->
                AppUtils.copyVerifiedStream(
                    input, output, release.bytes, release.hash,
                    shouldContinue = { ensureCurrent(expected); SystemClock.elapsedRealtime() < deadline },
                    progress = { received, total ->
                        publishState(expected, mapOf("state" to "downloading", "received" to received, "total" to total) + releaseToMap(release))
                    },
                )
            }
        }
        publishState(expected, releaseToMap(release) + mapOf("state" to "verifying"))
        // Verification runs on the .part file, so release.apk appears only after the checks pass.
        verifyApk(part, release)
        ensureCurrent(expected)
        // Re-checking inside the lock means a cancel lands either before the rename, failing here,
        // or after it, when its queued cleanup deletes the renamed file.
        synchronized(lock) {
            ensureCurrent(expected)
            require(part.renameTo(releaseFile))
        }
        publishState(expected, releaseToMap(release) + mapOf("state" to "ready"))
    }

    private fun install() {
        synchronized(lock) {
            // Only a ready file or one waiting on the install permission can be installed; size
            // and signatures are re-checked on each attempt.
            require(status["state"] in setOf("ready", "permission"))
            val release = checkNotNull(pendingRelease) { "No release" }
            require(releaseFile.isFile && releaseFile.length() == release.bytes)
            verifyApk(releaseFile, release)
            // On Android 8 and later the user must allow this app to install packages; the
            // permission state lets a later install call retry after returning from settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
                )
                status = releaseToMap(release) + mapOf("state" to "permission")
            } else {
                // The authority is the package name plus .updates, which must match a FileProvider
                // declared by the app; the read grant lets the installer open the content URI.
                val uri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.updates", releaseFile,
                )
                activity.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                installLaunched = true
                status = releaseToMap(release) + mapOf("state" to "ready")
            }
        }
    }

    fun cancel() {
        synchronized(lock) {
            // Bumping the generation makes running work fail its next ensureCurrent and makes
            // publishState discard its updates.
            generation.incrementAndGet()
            pendingRelease = null
            status = mapOf("state" to "idle")
        }
        // Disconnecting outside the lock unblocks a worker stuck in a network read without waiting
        // for it.
        activeConnection?.disconnect()
        // Cleanup goes through the single-thread executor, so it runs after the current task ends
        // instead of racing its writes.
        if (!disposed) executor.submit {
            File(workDir, "release.part").delete()
            releaseFile.delete()
        }
    }

    private fun openConnection(value: String, manifest: Boolean): HttpURLConnection {
        // The manifest must be exactly the configured URL, and any other URL must pass
        // isApprovedDownloadUrl before a connection opens.
        require(
            if (manifest) value == MANIFEST_URL
            else value.isApprovedDownloadUrl()
        )
        return (URL(value).openConnection() as HttpURLConnection).also {
            activeConnection = it
            // Redirects are not followed, so a 3xx response fails the status check below.
            it.instanceFollowRedirects = false
            it.connectTimeout = 12_000
            it.readTimeout = 15_000
            it.useCaches = false
            it.setRequestProperty("Accept", if (manifest) "application/json" else "application/vnd.android.package-archive")
            // Identity encoding keeps the byte count equal to the Content-Length that callers
            // check.
            it.setRequestProperty("Accept-Encoding", "identity")
            // Any other status drops the connection before the request fails.
            if (it.responseCode != 200) it.disconnect()
            require(it.responseCode == 200)
        }
    }

    /**
     * Throws IllegalStateException once the updater is disposed or the generation has moved on.
     */
    fun ensureCurrent(expected: Long) = check(!disposed && generation.get() == expected)
    fun publishState(expected: Long, value: Map<String, Any?>) {
        // Updates from stale or disposed work are silently dropped.
        synchronized(lock) { if (generation.get() == expected && !disposed) status = value }
    }
    fun releaseToMap(value: ReleaseInfo) = mapOf(
        "version" to value.version, "notes" to value.notes, "bytes" to value.bytes, "required" to value.required,
    )
    private fun installedPackage() = activity.packageManager.getPackageInfo(activity.packageName, 0)

    private fun verifyApk(file: File, release: ReleaseInfo) {
        val archive = activity.packageManager.getPackageArchiveInfo(
            file.path,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
        ) ?: throw IllegalStateException("Invalid package")
        val installed = activity.packageManager.getPackageInfo(
            activity.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES,
        )
        // The release code's build part must map through finalRelease from the installed code back
        // to the same release code; e.g. release 2018 passes only if finalRelease with 18 returns
        // 2018.
        require((release.code % 1000L).toInt().let { installed.versionCode().finalRelease(it)
            ?.let { value -> value == release.code } == true })
        require(archive.packageName == PACKAGE_NAME && archive.versionCode() == release.code)
        val installedDigests = installed.signingDigests()
        val archiveDigests = archive.signingDigests()
        // The installed app must have exactly one signer, and the APK's digest set must equal it;
        // missing signer data gives an empty set, which fails.
        require(installedDigests.size == 1 && archiveDigests == installedDigests)
    }

    companion object {
        private const val PACKAGE_NAME = "com.welriza.welriza_app"
        // The setting welriza.update.manifest points the manifest, and with it the download origin, elsewhere.
        val MANIFEST_URL: String get() = System.getProperty("welriza.update.manifest", "https://app-updates.example/downloads/android/stable.json")
        private const val MANIFEST_TOTAL_TIMEOUT_MS = 30_000L
        private const val MAX_MANIFEST_BYTES = 32_768
        private const val APK_TOTAL_TIMEOUT_MS = 600_000L
        private const val RESUME_BUFFER_BYTES = 33_554_432L
    }
}

/**
 * Uses longVersionCode from Android 9 and the int versionCode widened to Long below it.
 */
private fun android.content.pm.PackageInfo.versionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

/**
 * Each signer certificate is hashed with SHA-256 and hex-encoded in lowercase, two characters per
 * byte.
 */
private fun android.content.pm.PackageInfo.signingDigests(): Set<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners?.map {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }?.toSet().orEmpty()
    else @Suppress("DEPRECATION") signatures?.map {
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }?.toSet().orEmpty()
