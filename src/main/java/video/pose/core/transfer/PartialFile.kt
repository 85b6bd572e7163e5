package video.pose.core.transfer

/**
 * A mutable byte store addressable by offset.
 */
interface PartialFile {
    /** The underlying filesystem path of the buffer. */
    val path: String

    /** Writes [bytes] at [offset], overwriting any prior range. */
    suspend fun writeAt(offset: Long, bytes: ByteArray)

    /** Reads [length] bytes starting at [offset]. */
    suspend fun readAt(offset: Long, length: Int): ByteArray

    /** Flushes buffered writes to durable storage. */
    suspend fun sync()

    suspend fun close()
}
