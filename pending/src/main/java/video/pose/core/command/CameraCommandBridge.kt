/*
 * Carries control commands both ways between records and wire envelopes. The executor turns a
 * record into an envelope with envelopeFor, hands it to the camera and classifies the reply with
 * receiptFor, turning a camera refusal into a REFUSED receipt. In the other direction, localRecord
 * turns an incoming envelope into a record, and payloadFor writes the payload keys that
 * envelopeFor later reads back. Receipt ids depend only on the command id and this device's id.
 */
package video.pose.core.command

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import video.pose.core.camera.CameraCore
import video.pose.core.control.ControlSession
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.StartRunAckPayload
import video.pose.core.protocol.StartRunPayload
import video.pose.core.protocol.StopRunAckPayload
import video.pose.core.protocol.StopRunPayload
import video.pose.core.util.Clock

/**
 * Bridges internet-delivered execution orders to [CameraCore.deliverInternetCommand]: encodes
 * the record into the wire payload (START_RUN/STOP_RUN carry `commandId` as messageId),
 * delivers it request/reply and classifies the reply as an [ExecutionReceipt].
 */
object CameraCommandBridge {

    /**
     * The returned executor keeps the camera, clock and device id it is given, and reads the clock
     * again for each timestamp it needs.
     */
    fun executor(
        camera: CameraCore,
        clock: Clock,
        selfDeviceId: String,
    ): CommandExecutor = object : CommandExecutor {
        override suspend fun execute(record: ControlCommandRecord): ExecutionReceipt {
            // envelopeFor runs before the try, so an unsupported command type throws
            // CommandRefused out of execute instead of becoming a REFUSED receipt.
            val envelope = envelopeFor(record, clock.nowMillis())
            return try {
                // receiptFor accepts a null reply, which it classifies as FAILED in the same way
                // as any reply type other than the two acks.
                val reply = camera.deliverInternetCommand(envelope)
                receiptFor(record, reply, route = "INTERNET", at = clock.nowMillis(), selfDeviceId = selfDeviceId)
            } catch (failure: CameraCore.CommandRefused) {
                // Only CommandRefused is caught here. Its reason becomes failureCode, cut to the
                // first 256 characters, and any other exception propagates to the caller.
                ExecutionReceipt(
                    receiptId = receiptId(record, selfDeviceId),
                    result = "REFUSED",
                    route = "INTERNET",
                    acknowledgedAt = clock.nowMillis(),
                    failureCode = failure.reason.take(256),
                )
            }
        }
    }

    /**
     * The id is deterministic: command c1 on device d2 always yields rcp_c1_d2, so running the
     * same command again produces the same receipt id.
     */
    fun receiptId(record: ControlCommandRecord, selfDeviceId: String): String =
        "rcp_${record.commandId}_$selfDeviceId"

    /** The wire envelope carrying a command's execution order; messageId = commandId. */
    fun envelopeFor(record: ControlCommandRecord, now: Long): Envelope = Envelope(
        type = when (record.type) {
            "STOP_RUN" -> MessageType.STOP_RUN
            "START_RUN" -> MessageType.START_RUN
            else -> throw CameraCore.CommandRefused("unsupported command type ${record.type}")
        },
        messageId = record.commandId,
        sessionId = record.sessionId,
        runId = record.runId,
        senderDeviceId = record.ownerDeviceId,
        createdAtMillis = now,
        sequence = 0L,
        payload = when (record.type) {
            "STOP_RUN" -> MessageCodec.json.encodeToJsonElement(
                StopRunPayload.serializer(), StopRunPayload(runId = record.runId),
            ) as JsonObject
            else -> {
                // The value is parsed from the primitive's text content. A missing key, a
                // non-primitive or a non-numeric string leaves it null. StartRunPayload has no
                // calibrationRevision field, so none is sent.
                val start = (record.payload["startAtRiderTime"] as? JsonPrimitive)?.content?.toLongOrNull()
                // maxDurationMs defaults to 45000 when it is missing or cannot be parsed. A string
                // primitive "60000" still parses, because content is its text.
                MessageCodec.json.encodeToJsonElement(
                    StartRunPayload.serializer(),
                    StartRunPayload(
                        runId = record.runId,
                        startAtRiderTime = start,
                        maxDurationMs = (record.payload["maxDurationMs"] as? JsonPrimitive)?.content
                            ?.toLongOrNull() ?: 45_000L,
                    ),
                ) as JsonObject
            }
        },
    )

    /**
     * The route and time pass through unchanged, and only the reply type picks the result.
     * STOP_RUN_ACK gives ALREADY_SATISFIED or APPLIED, START_RUN_ACK gives ALREADY_SATISFIED,
     * APPLIED or REFUSED, and anything else gives FAILED with code "no domain reply".
     */
    fun receiptFor(
        record: ControlCommandRecord,
        reply: ControlSession.Reply?,
        route: String,
        at: Long,
        selfDeviceId: String,
    ): ExecutionReceipt {
        val id = receiptId(record, selfDeviceId)
        return when (reply?.type) {
            MessageType.STOP_RUN_ACK -> {
                // Decoding is not guarded, so an ack payload that does not match throws a
                // serialization exception out of receiptFor and out of execute, which only catches
                // CommandRefused.
                val stop = MessageCodec.json.decodeFromJsonElement(StopRunAckPayload.serializer(), reply.payload)
                ExecutionReceipt(
                    receiptId = id,
                    result = if (stop.alreadyStopped) "ALREADY_SATISFIED" else "APPLIED",
                    route = route,
                    acknowledgedAt = at,
                    observation = buildJsonObject {
                        // captureState is always present, while captureId and stopReason are added
                        // only when non-null.
                        put("captureState", stop.captureState)
                        stop.captureId?.let { put("captureId", it) }
                        stop.stopReason?.let { put("stopReason", it) }
                    },
                )
            }
            MessageType.START_RUN_ACK -> {
                val start = MessageCodec.json.decodeFromJsonElement(StartRunAckPayload.serializer(), reply.payload)
                // failureCode copies the ack's reason, cut to 256 characters, whatever the result
                // is, so an APPLIED receipt can also carry a reason.
                ExecutionReceipt(
                    receiptId = id,
                    result = when {
                        // alreadyRunning is checked before accepted, so a reply with both flags
                        // set reports ALREADY_SATISFIED.
                        start.alreadyRunning -> "ALREADY_SATISFIED"
                        start.accepted -> "APPLIED"
                        else -> "REFUSED"
                    },
                    route = route,
                    acknowledgedAt = at,
                    failureCode = start.reason?.take(256),
                    observation = buildJsonObject {
                        put("captureState", start.captureState)
                        start.captureId?.let { put("captureId", it) }
                    },
                )
            }
            else -> ExecutionReceipt(
                receiptId = id,
                result = "FAILED",
                route = route,
                acknowledgedAt = at,
                failureCode = "no domain reply",
            )
        }
    }

    /**
     * Interprets an incoming START_RUN/STOP_RUN envelope as a control record targeted at this
     * device; other types, a missing run id or a blank session id yield null.
     */
    fun localRecord(envelope: Envelope, selfDeviceId: String, epoch: Int, at: Long): ControlCommandRecord? {
        // The checks run in order: type, then run id, then session id, and any envelope that fails
        // a check yields null before a record is built.
        val type = when (envelope.type) {
            MessageType.START_RUN -> "START_RUN"
            MessageType.STOP_RUN -> "STOP_RUN"
            else -> return null
        }
        val run = envelope.runId ?: return null
        if (envelope.sessionId.isBlank()) return null
        // messageId becomes commandId, which mirrors envelopeFor. The epoch and issue time come
        // from the caller rather than the envelope, the only target is this device, and the record
        // is local when this device sent it.
        return ControlCommandRecord(
            commandId = envelope.messageId,
            sessionId = envelope.sessionId,
            runId = run,
            epoch = epoch,
            ownerDeviceId = envelope.senderDeviceId,
            targets = setOf(selfDeviceId),
            type = type,
            payload = payloadFor(envelope),
            issuedAt = at,
            local = envelope.senderDeviceId == selfDeviceId,
        )
    }

    private fun payloadFor(envelope: Envelope): JsonObject = when (envelope.type) {
        MessageType.START_RUN -> {
            // A START_RUN payload that fails to decode is not rejected. The failure becomes null,
            // so the record gets maxDurationMs 45000 and no startAtRiderTime.
            val payload = runCatching {
                MessageCodec.json.decodeFromJsonElement(StartRunPayload.serializer(), envelope.payload)
            }.getOrNull()
            buildJsonObject {
                // These keys are exactly the ones envelopeFor reads. They are stored as JSON
                // numbers, whose content parses back with toLongOrNull, so the values survive the
                // round trip.
                put("maxDurationMs", payload?.maxDurationMs ?: 45_000L)
                payload?.startAtRiderTime?.let { put("startAtRiderTime", it) }
            }
        }
        // The STOP_RUN payload is never read, and its reason is always the fixed value RIDER.
        MessageType.STOP_RUN -> buildJsonObject { put("reason", "RIDER") }
        else -> JsonObject(emptyMap())
    }
}
