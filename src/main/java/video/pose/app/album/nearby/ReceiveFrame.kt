package video.pose.app.album.nearby

import kotlinx.coroutines.CoroutineScope

import video.pose.core.transfer.SecureChannel

/** Receives the next raw frame from the channel. */
internal fun receiveFrame(channel: SecureChannel): suspend CoroutineScope.() -> ByteArray =
    { channel.receiveRaw() }
