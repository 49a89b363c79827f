package app.push

/**
 * True when this is a stored or received ETag that a resume may rely on: the same test as
 * x0.d_2.e0, which restoreState applies to saved tags.
 */
fun String?.isPresent(): Boolean = x0.d_2.e0(this)
