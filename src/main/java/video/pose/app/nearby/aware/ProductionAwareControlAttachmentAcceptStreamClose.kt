/*
 * Suspends until the stream's close call returns.
 */
package video.pose.app.nearby.aware

import video.pose.core.transfer.ByteStream

private suspend fun closeStream(stream: ByteStream) {
    stream.close()
}
