/*
 * Answers camera-settings requests on a local control session with either the applied settings or
 * an error reply. `handler` first checks that the route is local. The returned handler then
 * refuses LAN sessions, oversized or malformed payloads, peers without the viewfinder capability
 * and unpaired peers, in that order, before calling `apply`.
 */
package video.pose.core.v2link

import kotlinx.serialization.json.JsonObject
import video.pose.core.control.ControlSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.V2LocalWire
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.ErrorPayload
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType

class CameraViewfinderRoutes(
    private val paired: suspend (String) -> Boolean,
    private val apply: suspend (CameraSettingsPayload) -> CameraSettingsApplied?,
) {
    fun handler(route: DeliveryRoute): ControlSession.Handler {
        V2LocalRoutes.requireLocal(route)
        return object : ControlSession.Handler {
            override suspend fun handle(session: ControlSession, envelope: Envelope): ControlSession.Reply? {
                // Other message types, and sessions with no peer id, get null instead of an error
                // reply.
                if (envelope.type != MessageType.CAMERA_SETTINGS) return null
                val peer = session.peerDeviceId ?: return null
                if (session.route == LocalRoute.LAN) {
                    return refuse("viewfinder_upgrade_required")
                }
                // Size is checked before decoding, so an oversized payload is refused without
                // being parsed.
                if (V2LocalWire.payloadBytes(envelope.payload) > V2LocalRoutes.maxPayloadBytes(route)) {
                    return refuse("invalid_viewfinder")
                }
                // kotlinx SerializationException extends IllegalArgumentException, so decoding
                // failures end up here as invalid_viewfinder.
                val request = try {
                    MessageCodec.json.decodeFromJsonElement(CameraSettingsPayload.serializer(), envelope.payload)
                } catch (_: IllegalArgumentException) {
                    return refuse("invalid_viewfinder")
                }
                if (!valid(request)) return refuse("invalid_viewfinder")
                if (!session.peerSupports("camera-viewfinder-v1")) {
                    return refuse("viewfinder_upgrade_required")
                }
                // Because of the check order, an unpaired peer sending a half-set focus point gets
                // invalid_viewfinder, not not_paired.
                if (!paired(peer)) return refuse("not_paired")
                // A null result from `apply` is reported as camera_not_open.
                val applied = apply(request) ?: return refuse("camera_not_open")
                return ControlSession.Reply(
                    MessageType.CAMERA_SETTINGS_APPLIED,
                    MessageCodec.json.encodeToJsonElement(CameraSettingsApplied.serializer(), applied) as JsonObject,
                )
            }
        }
    }

    // A focus point needs both coordinates or neither.
    private fun valid(request: CameraSettingsPayload): Boolean =
        (request.focusX == null) == (request.focusY == null)

    /**
     * Wraps the code string in an ErrorPayload under MessageType.ERROR.
     */
    private fun refuse(code: String): ControlSession.Reply =
        ControlSession.Reply(
            MessageType.ERROR,
            MessageCodec.json.encodeToJsonElement(ErrorPayload.serializer(), ErrorPayload(code)) as JsonObject,
        )
}
