package app.update

import app.push.AppUpdater
import java.net.URI

/**
 * The release code for a manifest build: (this / 1000) * 1000 + build when build is in 1..999 and
 * newer than the installed build (this % 1000); otherwise null.
 */
fun Long.finalRelease(build: Int): Long? =
    if (build in 1..999 && build > this % 1000L) this / 1000L * 1000L + build else null

/**
 * True only for an APK URL on the manifest's origin (scheme, host and port; https on the update
 * host by default) at /downloads/android/<name>.apk, with no user-info, query or fragment, at most
 * 2048 chars. It never throws.
 */
fun String.isApprovedDownloadUrl(): Boolean = try {
    val uri = URI(this)
    val origin = URI(AppUpdater.MANIFEST_URL)
    length <= 2048 && uri.scheme == origin.scheme && uri.host == origin.host &&
        uri.port.effectivePort(uri.scheme) == origin.port.effectivePort(origin.scheme) &&
        uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
        Regex("^/downloads/android/[A-Za-z0-9._-]{1,128}\\.apk$").matches(uri.rawPath ?: "")
} catch (e: Exception) {
    false
}

private fun Int.effectivePort(scheme: String): Int =
    if (this != -1) this else if (scheme == "https") 443 else 80
