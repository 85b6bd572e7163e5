/*
 * Adapts a FileChannel to a positional read that fills target from offset, leaving the channel's
 * own position unchanged.
 */
package video.pose.app.album.review

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

internal class FileChannelReadAt(
    private val channel: FileChannel,
) : Function2<ByteBuffer, Long, Int> {
    override fun invoke(target: ByteBuffer, offset: Long): Int = channel.read(target, offset)
}
