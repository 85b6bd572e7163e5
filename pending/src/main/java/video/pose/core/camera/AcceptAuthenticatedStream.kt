package video.pose.core.camera

import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.transfer.AuthenticatedChannel
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureControlLink
import video.pose.core.transfer.StreamPurpose

/**
 * Accept an authenticated stream. Unknown purposes and peers that are not paired
 * (including a peer claiming this camera's own id) are logged and closed; the rest
 * are served as a control link or a data plane.
 */
internal suspend fun CameraCore.acceptAuthenticatedStream(
    purpose: String, peerId: String, stream: ByteStream,
) {
    // Purpose is checked first, so unknown purposes never reach the pairing store.
    if (!StreamPurpose.isKnown(purpose)) {
        log.log(EventType.AUTH_FAILED, cameraId = cameraId, fields = kv(
            "plane" to "authenticated", "reason" to "unknown purpose $purpose",
        ))
        // A failing close is swallowed; the stream is rejected either way.
        runCatching { stream.close() }
        return
    }
    // A peer presenting this camera's own id is refused even if a pairing exists under it.
    val ok = peerId != cameraId && store.pairing(peerId) != null
    if (!ok) {
        log.log(EventType.AUTH_FAILED, cameraId = cameraId,
            fields = kv("plane" to "authenticated", "reason" to "not paired"))
        runCatching { stream.close() }
        return
    }
    val channel = AuthenticatedChannel(stream, peerId, purpose)
    // Only "control" becomes a control link; every other known purpose goes to the data plane.
    if (purpose == "control") {
        val controlLink = SecureControlLink(channel, scope, "wifi:$peerId")
        acceptControlLink(controlLink)
    } else {
        serveData(channel)
    }
}
