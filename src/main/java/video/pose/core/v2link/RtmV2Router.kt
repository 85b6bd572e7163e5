package video.pose.core.v2link

import java.util.concurrent.CancellationException

import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.IntervalCommandDelivery
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.RtmV2Message
import video.pose.core.interval.RtmV2Sender
import video.pose.core.interval.RtmV2Wire
import video.pose.core.interval.StateHintSink
import video.pose.core.interval.StateObjectHint
import video.pose.core.interval.StateObjectPush
import video.pose.core.interval.TimeEcho
import video.pose.core.interval.TimeEchoResponder
import video.pose.core.interval.TimeEchoSink
import video.pose.core.interval.TimeProbe
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateRoute

/**
 * Inbound router for V2 RTM messages. Decodes the raw text payload and
 * dispatches by [RtmV2Message] kind to the command ingress, echo responder,
 * echo sink, state sink or hint sink.
 *
 * Receive only, except for the probe→echo answer, which is sent back through
 * [sender]. Every reject is a [V2LinkReport.report] breadcrumb plus a
 * [Result.Dropped] reason rather than an exception; cancellation is re-thrown.
 */
class RtmV2Router(
    private val selfDeviceId: String,
    private val ingress: IntervalCommandIngress?,
    private val echoResponder: TimeEchoResponder?,
    private val echoSink: TimeEchoSink?,
    private val hintSink: StateHintSink?,
    /** Whether the given publisher is a paired peer; gates state hints. */
    private val isPaired: suspend (String) -> Boolean,
    private val sender: RtmV2Sender,
    private val report: V2LinkReport = V2LinkReport.NONE,
) {
    /** Late-assigned sink for pushed state objects. Null = state objects ignored. */
    @Volatile var stateSink: V2StateSink? = null

    /**
     * A blank id would never equal a non-blank publisher id, so the self check below could never
     * fire.
     */
    init { require(selfDeviceId.isNotBlank()) }

    sealed interface Result {
        data class Delivered(val kind: String) : Result
        data class Dropped(val reason: String) : Result
    }

    /**
     * Route one inbound message. [publisherId] is the sender's id, [text] the
     * raw message payload.
     *  - [IntervalCommandDelivery]: dropped without a command ingress or if
     *    the command targets another camera.
     *  - [StateObjectPush] / [StateObjectHint]: dropped unless the publisher is
     *    the object's writer; hints additionally require a paired publisher.
     *  - [TimeProbe]: answered with a signed [TimeEcho] sent back to the
     *    publisher.
     *  - [TimeEcho]: dropped without a sink, unless it comes from its rider
     *    and names this camera.
     */
    suspend fun route(publisherId: String?, text: String?): Result {
        // Rejected before decoding, so no kind is known yet and the report omits it.
        if (publisherId.isNullOrBlank()) return drop("no-publisher", null)
        // Messages from this device itself are ignored.
        if (publisherId == selfDeviceId) return drop("self", null)
        val msg = try {
            RtmV2Wire.decode(text!!)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            return drop("malformed", null)
        }
        // Computed once, outside the handler try, so handler failures can still report which kind
        // failed.
        val kind = RtmV2Wire.kindOf(msg)
        return try {
            when (msg) {
                is IntervalCommandDelivery -> {
                    val disp = ingress ?: return drop("no-ingress", kind)
                    if (msg.command().cameraId != selfDeviceId) return drop("wrong-camera", kind)
                    disp.deliver(msg.proof, DeliveryRoute.INTERNET, publisherId)
                    Result.Delivered(kind)
                }
                is StateObjectPush -> {
                    // The volatile field is read once, so the null check and the call use the same
                    // sink even if it is reassigned concurrently.
                    val sink = stateSink
                    // Only the object's writer may push it.
                    if (msg.obj.key.writerDeviceId != publisherId)
                        return drop("publisher-not-writer", kind)
                    if (sink == null) return drop("not-receiving", kind)
                    sink.onState(msg.obj, StateDelivery(publisherId, StateRoute.RTM))
                    Result.Delivered(kind)
                }
                is StateObjectHint -> {
                    val sink = hintSink
                    if (msg.key.writerDeviceId != publisherId)
                        return drop("publisher-not-writer", kind)
                    // The pairing lookup is a suspend call and runs last, only when a hint could
                    // actually be delivered.
                    if (sink == null) return drop("no-hint-sink", kind)
                    // Only a paired peer may trigger a hint.
                    if (!isPaired(publisherId)) return drop("not-paired", kind)
                    sink.onHint(msg, StateDelivery(publisherId, StateRoute.RTM))
                    Result.Delivered(kind)
                }
                is TimeProbe -> {
                    val reason = answerProbe(publisherId, msg)
                    if (reason != null) return drop(reason, kind)
                    Result.Delivered(kind)
                }
                is TimeEcho -> {
                    val sink = echoSink ?: return drop("no-echo-sink", kind)
                    // The echo must come from the rider it names and be about
                    // this camera.
                    if (msg.riderId != publisherId) return drop("publisher-not-rider", kind)
                    if (msg.cameraId != selfDeviceId) return drop("wrong-camera", kind)
                    sink.onEcho(msg, DeliveryRoute.INTERNET, publisherId)
                    Result.Delivered(kind)
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // e.message may be null; fall back to the exception's class name.
            report.report("v2-rtm-handler-failed", mapOf(
                "kind" to kind, "error" to (e.message ?: e::class.simpleName ?: "")))
            // Returned directly rather than via drop(), so only the handler-failed event is
            // reported. Exceptions from sender.send() in answerProbe also land here.
            Result.Dropped("handler-failed")
        }
    }

    /** Answers a probe with a signed echo; returns a drop reason, or null once sent. */
    private suspend fun answerProbe(publisherId: String, probe: TimeProbe): String? {
        val resp = echoResponder ?: return "no-responder"
        // The probe must come from the camera it names.
        if (probe.cameraId != publisherId) return "publisher-not-camera"
        // A null answer means the responder declined this publisher.
        val echo = resp.answer(probe, DeliveryRoute.INTERNET, publisherId)
            ?: return "not-paired"
        // Rejects an echo that answers a different probe or names another rider, so only a reply
        // to this exact probe goes back to its camera.
        if (echo.nonce != probe.nonce || echo.cameraId != probe.cameraId ||
            echo.riderId != selfDeviceId)
            return "echo-mismatch"
        // Never send an unsigned echo.
        if (echo.signatureBase64 == null) return "unsigned-echo"
        sender.send(publisherId, echo)
        return null
    }

    /**
     * kind is null for rejects before decoding; the key is then left out of the details.
     */
    private fun drop(reason: String, kind: String?): Result {
        report.report("v2-rtm-drop", buildMap {
            put("reason", reason)
            if (kind != null) put("kind", kind)
        })
        return Result.Dropped(reason)
    }
}
