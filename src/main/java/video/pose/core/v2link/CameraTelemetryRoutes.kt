/*
 * Answers camera telemetry requests on a control session with a telemetry reply or an error reply.
 * Other message types, and peers without an id, get null. LAN routes, peers lacking the capability
 * and unpaired peers get telemetry_unavailable before the payload is checked or the battery is
 * read.
 */
package video.pose.core.v2link

import kotlinx.serialization.json.JsonObject
import video.pose.core.control.ControlSession
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.ErrorPayload
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType

class CameraTelemetryRoutes(
    private val paired: suspend (String) -> Boolean,
    private val battery: () -> Int?,
) {
    fun handler(): ControlSession.Handler = object : ControlSession.Handler {
        override suspend fun handle(session: ControlSession, envelope: Envelope): ControlSession.Reply? {
            if (envelope.type != MessageType.CAMERA_TELEMETRY_REQUEST) return null
            val peer = session.peerDeviceId ?: return null
            if (session.route == LocalRoute.LAN || !session.peerSupports(CameraTelemetry.CAPABILITY) || !paired(peer)) return ControlSession.Reply(MessageType.ERROR, MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload("telemetry_unavailable")) as JsonObject)
            // The check compares serialized JSON text, so extra fields or a different key order
            // fail as invalid.
            if (envelope.payload.toString() != "{\"version\":1}") return ControlSession.Reply(MessageType.ERROR, MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload("invalid_telemetry")) as JsonObject)
            // Out-of-range battery readings become null, which keeps CameraTelemetry's init check
            // from throwing.
            return ControlSession.Reply(MessageType.CAMERA_TELEMETRY_REPLY, MessageCodec.json.encodeToJsonElement(CameraTelemetry.serializer(), CameraTelemetry(batteryPercent = battery()?.takeIf { it in 0..100 })) as JsonObject)
        }
    }
}
