package video.pose.core.transfer

/**
 * A byte pipe.
 */
interface ByteStream {
    suspend fun write(bytes: ByteArray)
    /**
     * AuthenticatedChannel parses its 4-byte length prefix from this, so it needs exactly n bytes.
     */
    suspend fun readExact(n: Int): ByteArray
    suspend fun close()
    /** Diagnostic text about the link, or null if none. */
    fun linkDiagnostic(): String? = null
    /** Aborts the stream; by default it is simply closed. */
    suspend fun abort() { close() }
}
