/*
 * Sends interval commands, time probes, state messages and preview, viewfinder and telemetry
 * requests to one authenticated peer over a single ControlSession. Each public path first checks
 * device ids and the negotiated capabilities, then encodes its payload. Request paths go through
 * exchange, which checks the byte budget and session usability before awaiting one reply of the
 * expected type. Replies are decoded inside decodeReply, so decode failures surface as
 * IOException. The session, the peer id and the route-derived budget are fixed at construction and
 * shared by every path.
 */
package video.pose.core.v2link

import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import video.pose.core.control.ControlSession
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommandDelivery
import video.pose.core.interval.IntervalCommandReply
import video.pose.core.interval.LocalControlRoute
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.interval.PreviewControlWire
import video.pose.core.interval.ShortCountdown
import video.pose.core.interval.StateMessage
import video.pose.core.interval.StateObjectHint
import video.pose.core.interval.StateObjectPush
import video.pose.core.interval.TargetFiltering
import video.pose.core.interval.TargetReferenceWire
import video.pose.core.interval.TimeEcho
import video.pose.core.interval.TimeProbe
import video.pose.core.interval.V2LocalWire
import video.pose.core.interval.V2Json
import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.ErrorPayload
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.target.TargetProfile
import video.pose.core.transfer.LinkClosedException

/**
 * The [LocalControlRoute] over an authenticated, non-LAN [ControlSession]. Every
 * message is checked against the session roles and the negotiated capabilities
 * before it is written; every failure is an error, never a silent drop.
 */
class SessionLocalControlRoute(
    private val session: ControlSession,
    override val route: DeliveryRoute,
    private val requestTimeoutMs: Long = 5000,
) : LocalControlRoute {

    /**
     * Property initializers run before the init block, so an unauthenticated session fails here
     * before the init checks are reached.
     */
    override val peerDeviceId: String = session.peerDeviceId
        ?: throw IllegalArgumentException("session is not authenticated")

    /**
     * The budget is fixed once per route. Both the size checks and the state and target-reference
     * encoders size their output against it.
     */
    override val maxPayloadBytes: Int = V2LocalRoutes.maxPayloadBytes(route)

    init {
        V2LocalRoutes.requireNotLan(session)
        V2LocalRoutes.requireTimeout(requestTimeoutMs)
    }

    /** True while the underlying session could still deliver. */
    fun isUsable(): Boolean = session.isOpen && !session.writeStalled

    /** True when both ends negotiated standalone preview. */
    val supportsPreview: Boolean
        get() = session.peerSupports("cmaf-preview-v1")

    /** True when both ends negotiated camera telemetry. */
    val supportsTelemetry: Boolean
        get() = session.peerSupports("camera-telemetry-v1")

    /** Asks the camera for one telemetry sample. */
    @Throws(IOException::class)
    suspend fun telemetry(): CameraTelemetry {
        // The capability is checked before anything is written, so a peer without telemetry
        // receives no message at all.
        if (!supportsTelemetry) {
            throw IOException("telemetry_upgrade_required")
        }
        // Telemetry uses its own 2000 ms timeout instead of requestTimeoutMs and carries no run
        // id.
        val reply = exchange(MessageType.CAMERA_TELEMETRY_REQUEST, buildJsonObject { put("version", JsonPrimitive(1)) }, MessageType.CAMERA_TELEMETRY_REPLY, null, 2000)
        return decodeReply {
            MessageCodec.json.decodeFromJsonElement(
                CameraTelemetry.serializer(),
                reply.payload,
            )
        }
    }

    /** True when the peer negotiated short countdowns. */
    override val supportsShortCountdown: Boolean
        get() = session.peerSupports("countdown-short-v1")

    /** True when the peer negotiated content-addressed targets. */
    val supportsTargetReferences: Boolean
        get() = session.peerSupports("target-profile-reference-v1")

    /**
     * Sends a preview command to the camera and checks that the reply answers it.
     * A missing capability, a failed exchange or a reply that does not match the
     * command surfaces as [IOException]; a command for another camera or from
     * another issuer throws [IllegalArgumentException].
     */
    suspend fun preview(command: PreviewCommand): PreviewCommandReply {
        // These id checks run before the capability check, so a mismatched command throws
        // IllegalArgumentException even when the peer lacks preview.
        require(command.cameraId == peerDeviceId)
        require(command.issuerDeviceId == session.selfDeviceId)
        if (!supportsPreview) {
            throw IOException("preview_upgrade_required")
        }
        val reply = exchange(
            MessageType.PREVIEW_COMMAND,
            PreviewControlWire.encodeDelivery(command),
            MessageType.PREVIEW_RESULT,
            null,
        )
        return decodeReply {
            val answer = PreviewControlWire.decodeReply(reply.payload)
            // The reply must echo both the command id and the preview id. A failed require here is
            // rethrown as IOException by decodeReply.
            require(answer.commandId == command.commandId && answer.previewId == command.previewId)
            // The preview description is optional. When present, it must name the peer as camera,
            // this device as viewer and the command's session.
            answer.preview?.let {
                require(it.cameraId == peerDeviceId &&
                    it.viewerDeviceId == session.selfDeviceId &&
                    it.sessionId == command.sessionId)
            }
            answer
        }
    }

    /** Sends camera settings to the camera and returns what it applied. */
    suspend fun viewfinder(request: CameraSettingsPayload): CameraSettingsApplied {
        if (!supportsViewfinder) {
            throw IOException("viewfinder_upgrade_required")
        }
        val reply = exchange(
            MessageType.CAMERA_SETTINGS,
            MessageCodec.json.encodeToJsonElement(CameraSettingsPayload.serializer(), request) as JsonObject,
            MessageType.CAMERA_SETTINGS_APPLIED,
            null,
        )
        return decodeReply {
            MessageCodec.json.decodeFromJsonElement(
                CameraSettingsApplied.serializer(),
                reply.payload,
            )
        }
    }

    val supportsViewfinder: Boolean
        get() = session.peerSupports("camera-viewfinder-v1")

    /** True when [other] is the very session this route wraps (replacement checks). */
    fun wraps(other: ControlSession): Boolean = session === other

    /**
     * Checks ids and capability gates, chooses inline or target-reference encoding, exchanges the
     * command, and then resolves any target references in the reply before decoding it.
     */
    @Throws(IOException::class)
    override suspend fun request(delivery: IntervalCommandDelivery): IntervalCommandReply {
        val command = delivery.command()
        require(command.cameraId == peerDeviceId) { "command targets another camera" }
        require(command.issuerDeviceId == session.selfDeviceId) { "only the issuer delivers its command" }
        // Both capability gates are checked before any encoding, so an unsupported command costs
        // no encoding work and sends nothing.
        if (ShortCountdown.required(command) && !supportsShortCountdown) {
            throw IOException("countdown_upgrade_required")
        }
        if (TargetFiltering.required(command) && !session.peerSupports("target-filtering-v1")) {
            throw IOException("target_upgrade_required")
        }
        // Only BeginInterval and EndInterval plans contribute targets. Every other command yields
        // an empty list, which always keeps the inline encoding below.
        val targets = when (command) {
            is BeginInterval -> command.plan.targetSelection?.targets
            is EndInterval -> command.plan.targetSelection?.targets
            else -> null
        }.orEmpty()
        val plan = when (command) {
            is BeginInterval -> command.plan
            is EndInterval -> command.plan
            else -> null
        }
        // This gate depends only on the plan, not on size, so it can demand references even when
        // the inline payload would fit.
        if (plan != null &&
            TargetReferenceWire.preflight(plan) &&
            !session.peerSupports("target-profile-reference-v1")
        ) throw IOException("target_upgrade_required")
        val inline = V2LocalWire.encode(delivery)
        // Inline is kept when it fits or when there are no targets to replace. With a budget of
        // 8000 and a 9000-byte inline payload carrying two targets, reference encoding is used.
        // With no targets, the 9000-byte payload passes here but is rejected by checkedPayload in
        // exchange.
        val wire = if (V2LocalWire.payloadBytes(inline) <= maxPayloadBytes || targets.isEmpty()) {
            inline
        } else {
            if (!session.peerSupports("target-profile-reference-v1")) {
                throw IOException("target_upgrade_required")
            }
            TargetReferenceWire.encode(inline, targets, maxPayloadBytes)
        }
        // Only interval commands pass a run id to the envelope. The other exchanges pass null.
        val reply = exchange(
            MessageType.INTERVAL_COMMAND, wire,
            MessageType.INTERVAL_RESULT, command.runId,
        )
        // The referenced ids must equal the sent profile ids in the same order, so sending [a, b]
        // and getting back [b, a] fails. These requires run outside decodeReply and throw
        // IllegalArgumentException.
        if (TargetReferenceWire.required(reply.payload)) {
            require(session.peerSupports("target-profile-reference-v1"))
            val selected = reply.payload.getValue("references").jsonArray.map {
                it.jsonObject.getValue("id").jsonPrimitive.content
            }
            require(selected == targets.map { it.profileId }) { "target_reply_selection_mismatch" }
        }
        // Each reference is resolved only from the targets this command sent, matched on both id
        // and version. Any other pair makes the resolver return null, and the resolved profile is
        // re-encoded with V2Json.strict.
        val expandedReply = TargetReferenceWire.expand(reply.payload) { id, version ->
            targets.firstOrNull { it.profileId == id && it.version == version }
                ?.let { V2Json.strict.encodeToString(TargetProfile.serializer(), it) }
        }
        return decodeReply {
            // requireAnswers ties the decoded reply to this command. Its failures also become
            // IOException.
            V2LocalWire.decodeReply(expandedReply).also { it.requireAnswers(command) }
        }
    }

    override suspend fun request(probe: TimeProbe): TimeEcho {
        // On this path this device is the camera and the peer is the rider, which the echo check
        // below depends on.
        require(probe.cameraId == session.selfDeviceId) { "only the probing camera sends its probe" }
        val reply = exchange(MessageType.TIME_PROBE, V2LocalWire.encode(probe), MessageType.TIME_ECHO, null)
        val echo = decodeReply { V2LocalWire.decodeEcho(reply.payload) }
        // A decodable echo still has to answer this probe.
        if (echo.nonce != probe.nonce || echo.cameraId != probe.cameraId || echo.riderId != peerDeviceId) {
            throw IOException("time echo does not answer this probe")
        }
        return echo
    }

    @Throws(IOException::class)
    override suspend fun notify(message: StateMessage) {
        // Only pushes carry an object to inspect. Hints skip both capability gates.
        if (message is StateObjectPush && ShortCountdown.required(message.obj)) {
            if (!supportsShortCountdown) throw IOException("countdown_upgrade_required")
        }
        if (message is StateObjectPush && TargetFiltering.required(message.obj)) {
            if (!session.peerSupports("target-filtering-v1")) {
                throw IOException("target_upgrade_required")
            }
        }
        // The when has no else branch, so these two branches cover every StateMessage kind.
        val writer = when (message) {
            is StateObjectPush -> message.obj.key.writerDeviceId
            is StateObjectHint -> message.key.writerDeviceId
        }
        require(writer == session.selfDeviceId) { "only the writer pushes its state" }
        // Pushed objects are re-encoded to fit the budget. Hints are sent unchanged.
        val outbound = if (message is StateObjectPush) {
            V2LocalWire.forState(message.obj, maxPayloadBytes)
        } else {
            message
        }
        val payload = V2LocalWire.encode(outbound)
        // Called only for its size check; the returned payload is not used.
        checkedPayload(payload)
        ensureUsable()
        val envelope = session.newEnvelope(MessageType.STATE_OBJECT, payload)
        // No reply is awaited, but a write that does not finish within the
        // request timeout is reported instead of being dropped silently.
        if (withTimeoutOrNull(requestTimeoutMs) { session.send(envelope) } == null) {
            throw IOException("STATE_OBJECT not written within $requestTimeoutMs ms")
        }
    }

    /** One request/reply exchange; anything but the awaited reply is an error. */
    @Throws(IOException::class)
    private suspend fun exchange(
        type: MessageType,
        payload: JsonObject,
        expected: MessageType,
        runId: String?,
        timeoutMs: Long = requestTimeoutMs,
    ): Envelope {
        // The size check comes first, so an oversized payload throws IllegalArgumentException even
        // on a closed session. No envelope is built until both checks pass.
        checkedPayload(payload)
        ensureUsable()
        val envelope = session.newEnvelope(type, payload, runId = runId)
        val reply = session.request(envelope, timeoutMs)
        when (reply.type) {
            expected -> return reply
            // The error code is decoded on a best-effort basis, and a payload that does not decode
            // is reported as "unknown". Either way the caller gets an IOException.
            MessageType.ERROR -> throw IOException(
                "peer answered $type with ERROR " +
                    runCatching {
                        MessageCodec.json.decodeFromJsonElement(ErrorPayload.serializer(), reply.payload).code
                    }.getOrDefault("unknown"),
            )
            else -> throw IOException("peer answered $type with ${reply.type}")
        }
    }

    /** Checks a payload against this hop's budget and returns it for chaining. */
    private fun checkedPayload(payload: JsonObject): JsonObject {
        val bytes = V2LocalWire.payloadBytes(payload)
        // The failure is IllegalArgumentException, not IOException, because the check runs outside
        // decodeReply.
        require(bytes <= maxPayloadBytes) {
            "v2 payload of $bytes bytes exceeds the $route budget of $maxPayloadBytes"
        }
        return payload
    }

    /** Fails loudly when the session can no longer deliver. */
    @Throws(LinkClosedException::class)
    private fun ensureUsable() {
        // A session that is open but write-stalled counts as unusable and fails here the same way
        // as a closed one.
        if (!isUsable()) {
            throw LinkClosedException("v2 $route session to $peerDeviceId is not usable")
        }
    }

    /** Runs [block], rewriting a decode failure as an ordinary I/O failure. */
    @Throws(IOException::class)
    private inline fun <T> decodeReply(block: () -> T): T = try {
        // Only IllegalArgumentException is rewritten. This covers failed require calls and
        // kotlinx.serialization's SerializationException, which extends it; other exceptions pass
        // through unchanged.
        block()
    } catch (e: IllegalArgumentException) {
        throw IOException("malformed v2 reply: ${e.message}")
    }
}
