/*
 * Encodes the rider core's status for the given session and peer as a SESSION_STATUS envelope,
 * with no run or capture id, and sends it over the control session.
 */
package video.pose.core.rider

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import video.pose.core.control.ControlSession
import video.pose.core.model.SnowSession
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.SessionStatusPayload

private suspend fun CoroutineScope.sendSessionStatus(
    controlSession: ControlSession,
    core: RiderCore,
    session: SnowSession,
    peer: RiderCore.Peer
) {
    // Any failure, whether from the JsonObject cast or from sending, is caught and dropped, so the
    // caller never sees it.
    runCatching {
        controlSession.send(
            controlSession.newEnvelope(
                type = MessageType.SESSION_STATUS,
                payload = MessageCodec.json.encodeToJsonElement(SessionStatusPayload.serializer(), core.sessionStatus(session, peer)) as JsonObject,
                runId = null,
                captureId = null
            )
        )
    }
}
