package video.pose.core.rider

import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

// Open the Aware control as a SecureChannel keyed by the peer's link key.
// The rider is the one that dials.
internal suspend fun RiderCore.openAwareChannel(
            stream: ByteStream, p: RiderCore.Peer,
            ltk: ByteArray,
        ): SecureChannel = SecureChannel.connect(
            stream = stream, hostId = riderId, cameraId = p.cameraId,
            sessionId = session?.sessionId ?: "", ltk = ltk,
            profile = "control",
        )
