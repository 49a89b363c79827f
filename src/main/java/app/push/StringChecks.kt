package app.push

import app.util.Checksums

/**
 * True when this is a stored or received ETag that a resume may rely on: the same test as
 * Checksums.isStrongEtag, which restoreState applies to saved tags.
 */
fun String?.isPresent(): Boolean = Checksums.isStrongEtag(this)
