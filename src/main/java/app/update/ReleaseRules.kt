package app.update

/**
 * The release code for a manifest build: (this / 1000) * 1000 + build when build is in 1..999 and
 * newer than the installed build (this % 1000); otherwise null.
 */
fun Long.finalRelease(build: Int): Long? {
    throw UnsupportedOperationException("issue 5")
}

/** True only for an https APK URL on the update host that passes every download rule. */
fun String.isApprovedDownloadUrl(): Boolean {
    throw UnsupportedOperationException("issue 5")
}
