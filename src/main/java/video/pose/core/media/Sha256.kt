package video.pose.core.media

/** Computes a SHA-256 digest of the given bytes. */
fun interface Sha256 { fun digest(bytes: ByteArray): ByteArray }
