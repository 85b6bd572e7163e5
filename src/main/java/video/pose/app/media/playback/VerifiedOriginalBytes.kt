/*
 * Holds a byte array readable in ranges until closed; closing runs release once.
 */
package video.pose.app.media.playback

class VerifiedOriginalBytes(
    private val bytes: ByteArray,
    private val release: () -> Unit,
) : AutoCloseable {
    private var closed = false

    val size: Int get() = bytes.size

    @Synchronized
    fun copyTo(position: Int, target: ByteArray, offset: Int, length: Int): Int {
        check(!closed)
        // Position may equal size, which copies nothing.
        require(position >= 0 && position <= bytes.size && offset >= 0 && length >= 0 && offset <= target.size - length)
        // Example: size 10, position 8, length 5 copies 2 bytes.
        val count = minOf(length, bytes.size - position)
        bytes.copyInto(target, offset, position, position + count)
        return count
    }

    @Synchronized
    override fun close() {
        // Repeated close calls return here, so release never runs twice.
        if (closed) return
        closed = true
        release()
    }
}
