package video.pose.app.nearby.aware

import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

internal suspend fun disposeLinks(
    entry: ProductionAwareControlAttachment.Entry,
    channel: SecureChannel?,
    stream: ByteStream?,
): Result<Unit> {
    entry.bound?.fence()
    // A failure while closing the session must not keep the transport open.
    runCatching { entry.session?.close() }
    // Only a transport close failure is returned. When a channel exists, only it is closed, not
    // the stream.
    return runCatching {
        if (channel != null) {
            channel.close()
        } else {
            stream?.close()
        }
    }
}
