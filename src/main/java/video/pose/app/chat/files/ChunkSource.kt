/*
 * A random-access byte source of known size; close does nothing unless it is overridden.
 */
package video.pose.app.chat.files

import java.io.IOException

interface ChunkSource : AutoCloseable {
    fun size(): Long

    @Throws(IOException::class)
    fun read(offset: Long, into: ByteArray, length: Int): Int
    override fun close() {}
}
