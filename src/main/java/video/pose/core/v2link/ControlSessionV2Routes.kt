package video.pose.core.v2link

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

import video.pose.core.control.ControlSession
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalCommandReply
import video.pose.core.interval.ShortCountdown
import video.pose.core.interval.StageEProtocol
import video.pose.core.interval.StateHintSink
import video.pose.core.interval.StateObjectHint
import video.pose.core.interval.StateObjectPush
import video.pose.core.interval.TargetFiltering
import video.pose.core.interval.TargetReferenceWire
import video.pose.core.interval.TimeEchoResponder
import video.pose.core.interval.V2LocalWire
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.MessageType
import video.pose.core.replication.StateDelivery

/**
 * Answers the V2 local-link messages listed in [V2LocalRoutes] for a
 * [ControlSession]; every other message type flows through to the
 * fallback handler given to [handler] untouched.
 *
 * V2 traffic from a session without a peer or on a LAN route, and
 * malformed, unsolicited or oversized V2 messages, are dropped and
 * reported to [report]. Interval commands that cannot be accepted get
 * a structured refusal instead.
 *
 * State messages are handed to [V2StateSink] / [StateHintSink] on
 * [scope]. At most `maxStateInFlight` of them are processed at once;
 * further ones are dropped instead of queued, so one stream cannot
 * pile up unbounded work behind a slow store.
 *
 * @param targetProfile resolves a target profile reference sent by the
 * given device; the default resolves nothing.
 * @param acceptStageE whether commands carrying a Stage E context are
 * accepted; otherwise they are refused as `invalid_command`.
 */
class ControlSessionV2Routes(
    private val ingress: IntervalCommandIngress?,
    private val echoResponder: TimeEchoResponder?,
    private val stateSink: V2StateSink?,
    private val hintSink: StateHintSink?,
    private val scope: CoroutineScope,
    internal val report: V2LinkReport = V2LinkReport.NONE,
    maxStateInFlight: Int = 16,
    private val targetProfile: suspend (
        senderDeviceId: String,
        targetRevisionId: String,
        payloadVersion: Long,
    ) -> String? = { _, _, _ -> null },
    private val acceptStageE: Boolean = false,
) {
    init {
        // Bounds the state-message concurrency; a value outside 1..256 fails construction instead
        // of producing an unusable or oversized semaphore.
        require(maxStateInFlight in 1..256)
    }

    private val stateSlots = Semaphore(maxStateInFlight)

    /**
     * @param route the local route whose payload cap applies (see
     * [V2LocalRoutes]); it must be a local route.
     * @param fallback handles every non-V2 message type.
     */
    fun handler(route: DeliveryRoute, fallback: ControlSession.Handler? = null): ControlSession.Handler {
        // The route is checked once, when the handler is built, so a non-local route fails here
        // rather than on each message.
        V2LocalRoutes.requireLocal(route)
        return object : ControlSession.Handler {
            override suspend fun handle(
                session: ControlSession,
                envelope: Envelope,
            ): ControlSession.Reply? {
                if (envelope.type !in V2LocalRoutes.MESSAGE_TYPES) {
                    // Non-V2 traffic with no fallback gets no reply.
                    return fallback?.handle(session, envelope)
                }
                return handleV2(session, envelope, route)
            }
        }
    }

    private suspend fun handleV2(
        session: ControlSession,
        envelope: Envelope,
        route: DeliveryRoute,
    ): ControlSession.Reply? {
        // A missing peer is checked before the LAN route, so a peerless LAN session reports
        // `no-peer`.
        val peerDeviceId = session.peerDeviceId
            ?: return drop("no-peer", envelope)
        if (session.route == LocalRoute.LAN) {
            return drop("lan-route", envelope)
        }
        // The cap is checked before any parsing, so an oversized payload is never decoded.
        val oversized = V2LocalWire.payloadBytes(envelope.payload) > V2LocalRoutes.maxPayloadBytes(route)
        return when (envelope.type) {
            MessageType.INTERVAL_COMMAND -> {
                if (oversized) {
                    // Structured refusal even though the payload itself
                    // is never parsed.
                    commandReply(IntervalCommandReply.refused("invalid_command"))
                } else {
                    onCommand(session, envelope, route, peerDeviceId)
                }
            }

            MessageType.TIME_PROBE -> {
                if (oversized) drop("oversized", envelope)
                else onProbe(session, envelope, route, peerDeviceId)
            }

            MessageType.STATE_OBJECT -> {
                if (oversized) drop("oversized", envelope)
                else onState(envelope, route, peerDeviceId)
                // State messages never produce a reply, even when accepted, because they are
                // processed asynchronously.
                null
            }

            // Any other V2 type is a reply, which is never expected as
            // an incoming request.
            else -> drop("unsolicited-reply", envelope)
        }
    }

    private suspend fun onCommand(
        session: ControlSession,
        envelope: Envelope,
        route: DeliveryRoute,
        peerDeviceId: String,
    ): ControlSession.Reply? {
        val expanded = try {
            if (TargetReferenceWire.required(envelope.payload)) {
                // A peer that needs target references but lacks the feature makes `require` throw,
                // which the catch below turns into an `invalid_command` refusal.
                require(session.peerSupports("target-profile-reference-v1"))
                TargetReferenceWire.expand(envelope.payload) { revision, revisionVersion ->
                    targetProfile(peerDeviceId, revision, revisionVersion)
                }
            } else {
                envelope.payload
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return commandReply(IntervalCommandReply.refused("invalid_command"))
        }
        // A payload that fails to decode, or one carrying a Stage E context while `acceptStageE`
        // is false, gives null and so the same refusal.
        val delivery = decodeOrNull {
            V2LocalWire.decodeDelivery(expanded)
                .takeIf { acceptStageE || StageEProtocol.contextOf(it.command()) == null }
        } ?: return commandReply(IntervalCommandReply.refused("invalid_command"))
        val command = delivery.command()
        // The first failing check decides the refusal reason, so a command that is wrong in
        // several ways reports only the earliest.
        val reply = run {
            // Feature support is checked before sender and camera.
            if (TargetFiltering.required(command) && !session.peerSupports("target-filtering-v1")) {
                return@run IntervalCommandReply.refused("invalid_command")
            }
            if (ShortCountdown.required(command) && !session.peerSupports("countdown-short-v1")) {
                return@run IntervalCommandReply.refused("invalid_command")
            }
            if (command.issuerDeviceId != peerDeviceId) {
                return@run IntervalCommandReply.refused("sender_mismatch")
            }
            if (command.cameraId != session.selfDeviceId) {
                return@run IntervalCommandReply.refused("wrong_camera")
            }
            val ingressAvailable = ingress
                ?: return@run IntervalCommandReply.refused("ingress_unavailable")
            ingressAvailable.deliver(delivery.proof, route, peerDeviceId).also {
                it.requireAnswers(command)
            }
        }
        // Only Begin and End commands carry targets. With no targets, the full reply is sent
        // without reference encoding.
        val targets = when (command) {
            is BeginInterval -> command.plan.targetSelection?.targets
            is EndInterval -> command.plan.targetSelection?.targets
            else -> null
        }.orEmpty()
        val wire = V2LocalWire.encode(reply)
            .let { full ->
                if (targets.isNotEmpty() &&
                    session.peerSupports("target-profile-reference-v1")
                ) {
                    TargetReferenceWire.encode(
                        full,
                        targets,
                        V2LocalRoutes.maxPayloadBytes(route),
                    )
                } else {
                    full
                }
            }
        // Applies whether or not reference encoding ran. A reply that is still too large throws
        // out of the handler instead of being sent.
        require(V2LocalWire.payloadBytes(wire) <= V2LocalRoutes.maxPayloadBytes(route)) {
            "local_reply_too_large"
        }
        return ControlSession.Reply(MessageType.INTERVAL_RESULT, wire)
    }

    private fun commandReply(reply: IntervalCommandReply): ControlSession.Reply =
        ControlSession.Reply(MessageType.INTERVAL_RESULT, V2LocalWire.encode(reply))

    private suspend fun onProbe(
        session: ControlSession,
        envelope: Envelope,
        route: DeliveryRoute,
        peerDeviceId: String,
    ): ControlSession.Reply? {
        val responder = echoResponder ?: return drop("no-responder", envelope)
        val probe = decodeOrNull { V2LocalWire.decodeProbe(envelope.payload) }
            ?: return drop("malformed", envelope)
        // A probe must come from the camera it names. Otherwise it is dropped before the responder
        // is asked.
        if (probe.cameraId != peerDeviceId) return drop("probe-sender-mismatch", envelope)
        val echo = responder.answer(
            probe,
            route,
            peerDeviceId,
        ) ?: return drop("not-paired", envelope)
        // The echo must match the probe's nonce and camera and name this device as rider. Any
        // mismatch is dropped, not sent.
        if (echo.nonce != probe.nonce || echo.cameraId != probe.cameraId ||
            echo.riderId != session.selfDeviceId
        ) {
            return drop("echo-mismatch", envelope)
        }
        return ControlSession.Reply(MessageType.TIME_ECHO, V2LocalWire.encode(echo))
    }

    private fun onState(envelope: Envelope, route: DeliveryRoute, peerDeviceId: String) {
        val message = decodeOrNull { V2LocalWire.decodeState(envelope.payload) }
            ?: run {
                drop("malformed", envelope)
                return
            }
        val delivery = StateDelivery(peerDeviceId, V2LocalRoutes.stateRoute(route))
        when (message) {
            is StateObjectPush -> if (stateSink == null) {
                drop("no-state-sink", envelope)
                return
            }

            is StateObjectHint -> {
                // Only the writer of the object may send a hint for it.
                if (message.key.writerDeviceId != peerDeviceId) {
                    drop("hint-not-from-writer", envelope)
                    return
                }
                if (hintSink == null) {
                    drop("no-hint-sink", envelope)
                    return
                }
            }
        }
        // Slots are taken only after every drop check above, so rejected messages never consume
        // capacity. A full set of slots means the message is dropped rather than waiting for a
        // slot.
        if (!stateSlots.tryAcquire()) {
            drop("state-backlog", envelope)
            return
        }
        scope.launch {
            try {
                when (message) {
                    is StateObjectPush -> stateSink?.onState(message.obj, delivery)
                    is StateObjectHint -> hintSink?.onHint(message, delivery)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // `simpleName` is null for anonymous classes, so the reported error can be empty.
                report.report("v2-state-failed", mapOf("error" to (e.message ?: e::class.simpleName.orEmpty())))
            } finally {
                // The slot is released whether the sink succeeds, throws or is cancelled, keeping
                // the in-flight count accurate.
                stateSlots.release()
            }
        }
    }

    // Only `IllegalArgumentException` means malformed input. Other exceptions propagate to the
    // caller.
    private inline fun <T> decodeOrNull(block: () -> T): T? = try {
        block()
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun drop(reason: String, envelope: Envelope): ControlSession.Reply? {
        report.report("v2-local-drop", mapOf("reason" to reason, "type" to envelope.type.name))
        return null
    }
}
