/*
 * Answers preview commands that arrive on local control sessions. The handler first checks that
 * its route is local. It then ignores other message types, sessions with no peer id and LAN
 * sessions. Oversized or undecodable payloads get an ERROR reply. A decoded command gets a denied
 * reply if its issuer is not the peer or its camera is not this device; otherwise it goes to
 * deliver. Each reply must echo the command's ids and is sent as PREVIEW_RESULT.
 */
package video.pose.core.v2link

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import video.pose.core.control.ControlSession
import video.pose.core.interval.AuthenticatedDelivery
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.interval.PreviewControlWire
import video.pose.core.interval.V2LocalWire
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.ErrorPayload
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType

/**
 * The control-session side of the preview command on local routes: the
 * command travels as MessageType.PREVIEW_COMMAND and is answered with
 * MessageType.PREVIEW_RESULT.
 */
class PreviewControlRoutes(
    /** Delivers an authenticated preview command and returns its reply. */
    private val deliver: suspend (PreviewCommand, AuthenticatedDelivery) -> PreviewCommandReply,
) {
    /**
     * The route check runs once, when the handler is built, rather than for each message.
     */
    fun handler(route: DeliveryRoute): ControlSession.Handler {
        V2LocalRoutes.requireLocal(route)
        return object : ControlSession.Handler {
            override suspend fun handle(session: ControlSession, envelope: Envelope): ControlSession.Reply? {
                // Returning null means this handler sends no reply for the envelope.
                if (envelope.type != MessageType.PREVIEW_COMMAND) return null
                val peer = session.peerDeviceId ?: return null
                // Preview control is not acted on over a LAN session.
                if (session.route == LocalRoute.LAN) return null
                // The size limit comes from the route given to handler, not from session.route,
                // and it is checked before any decoding.
                if (V2LocalWire.payloadBytes(envelope.payload) > V2LocalRoutes.maxPayloadBytes(route)) {
                    return invalid()
                }
                val command = try {
                    PreviewControlWire.decodeDelivery(envelope.payload)
                } catch (e: IllegalArgumentException) {
                    // Only IllegalArgumentException maps to the invalid reply; any other decode
                    // exception propagates.
                    return invalid()
                }
                // Sender-bound, typed denials.
                val reply = when {
                    // Issuer is checked before camera, so a command failing both is denied with
                    // "sender_mismatch".
                    command.issuerDeviceId != peer ->
                        PreviewCommandReply(command.commandId, command.previewId, false, "sender_mismatch")
                    command.cameraId != session.selfDeviceId ->
                        PreviewCommandReply(command.commandId, command.previewId, false, "wrong_camera")
                    else -> deliver(command, AuthenticatedDelivery(peer, route))
                }
                // Any reply must echo the command's own commandId and previewId.
                check(
                    reply.commandId == command.commandId && reply.previewId == command.previewId
                )
                return ControlSession.Reply(
                    MessageType.PREVIEW_RESULT,
                    PreviewControlWire.encodeReply(reply),
                )
            }
        }
    }

    private fun invalid(): ControlSession.Reply {
        val element = MessageCodec.json.encodeToJsonElement(ErrorPayload("invalid_preview"))
        // The cast throws if the encoded ErrorPayload is not a JSON object.
        return ControlSession.Reply(MessageType.ERROR, element as JsonObject)
    }
}
