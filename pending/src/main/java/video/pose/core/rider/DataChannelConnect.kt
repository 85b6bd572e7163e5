package video.pose.core.rider

import video.pose.core.rider.RiderCore.Peer
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

/** Opens the secure data channel to a peer. */
internal suspend fun dataChannelConnect(
    stream: ByteStream,
    core: RiderCore,
    peer: Peer,
    ltk: ByteArray,
): SecureChannel = SecureChannel.connect(
    stream = stream,
    riderId = core.riderId,
    cameraId = peer.cameraId,
    sessionId = core.session?.sessionId ?: "",
    ltk = ltk,
)
