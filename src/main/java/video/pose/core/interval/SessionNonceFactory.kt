package video.pose.core.interval

/** Supplies the nonces [SessionIds.mint] binds session ids with. */
fun interface SessionNonceFactory {
    /**
     * Must return exactly NONCE_BYTES bytes, or mint throws.
     */
    fun create(): ByteArray
}
