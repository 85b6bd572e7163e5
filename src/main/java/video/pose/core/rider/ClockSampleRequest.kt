/*
 * Takes one clock sample from a peer. It sends a PING carrying the caller's t1 with no run or
 * capture id, and returns whatever envelope answers it, with the request timeout set to 5,000 ms.
 */
package video.pose.core.rider

import kotlinx.serialization.json.JsonObject

import video.pose.core.control.ControlSession
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.PingPayload

internal suspend fun clockSampleRequest(cs: ControlSession, t1: Long): Envelope =
    cs.request(
        cs.newEnvelope(
            MessageType.PING,
            MessageCodec.json.encodeToJsonElement(PingPayload.serializer(), PingPayload(t1 = t1)) as JsonObject,
            runId = null,
            captureId = null,
        ),
        timeoutMs = 5_000,
    )
