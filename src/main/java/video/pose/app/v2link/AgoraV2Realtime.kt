/*
 * Bridges v2 state objects and interval messages between this device and its paired peers over an
 * RTM link. Outbound text is sent with a bounded timeout, and inbound frames go to the
 * preview-wake handler, then the viewfinder exchange, then the router. Each receiving side lives
 * in an Attachment that pairs a generation, a scope and a router. Replacing the attachment field
 * under one lock, and bumping the generation, makes older Attachments fail isCurrent, so late
 * frames and sinks bound to them do nothing. In foreground mode, attachForeground must run once
 * before anything is published or sent; detachForeground with the returned generation, or
 * fenceForeground, ends that attachment.
 */
package video.pose.app.v2link

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.interval.IntervalCommandDelivery
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.LocalPeerSessions
import video.pose.core.interval.RtmV2Message
import video.pose.core.interval.RtmV2Sender
import video.pose.core.interval.RtmV2Wire
import video.pose.core.interval.ShortCountdown
import video.pose.core.interval.StateHintSink
import video.pose.core.interval.StateObjectPush
import video.pose.core.interval.TargetFiltering
import video.pose.core.interval.TimeEchoResponder
import video.pose.core.interval.TimeEchoSink
import video.pose.core.replication.FastStatePublisher
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.v2link.LocalStateFanout
import video.pose.core.v2link.PreviewWakeRtm
import video.pose.core.v2link.RtmV2Router
import video.pose.core.v2link.V2LinkReport
import video.pose.core.v2link.V2StateRecipients
import video.pose.core.v2link.V2StateSink
import video.pose.core.v2link.ViewfinderRtmExchange

/**
 * RTM publisher and receiver for v2 state objects.
 *
 * Without [requireForegroundAttachment] the instance is attached at construction
 * time.  Otherwise an explicit foreground attachment must be supplied before
 * RTM is received or publishing is allowed.
 */
class AgoraV2Realtime(
    private val selfDeviceId: String,
    private val link: RtmV2Link,
    localSessions: LocalPeerSessions,
    private val peers: V2PairedPeers,
    private val scope: CoroutineScope,
    ingress: IntervalCommandIngress? = null,
    echoResponder: TimeEchoResponder? = null,
    echoSink: TimeEchoSink? = null,
    hintSink: StateHintSink? = null,
    private val publishTimeoutMs: Long = DEFAULT_PUBLISH_TIMEOUT_MS,
    /** Inbound RTM backlog cap. New frames are dropped once this many dispatch
     *  coroutines are in flight. */
    maxInboundInFlight: Int = 32,
    private val report: V2LinkReport = V2LinkReport.NONE,
    private val requireForegroundAttachment: Boolean = false,
    private val supportsShortCountdown: suspend (String) -> Boolean = { false },
    private val supportsTargetFiltering: suspend (String) -> Boolean = { false },
) : FastStatePublisher, RtmV2Sender {
    companion object {
        /**
         * Wait allowed for link.publish before a send counts as failed.
         */
        const val DEFAULT_PUBLISH_TIMEOUT_MS = 5_000L
        const val MAX_PUBLISH_TIMEOUT_MS = 30_000L
    }
    init {
        require(selfDeviceId.isNotBlank())
        // A zero timeout would make withTimeoutOrNull return null at once, so every publish would
        // fail; the upper bound caps how long one send can stall.
        require(publishTimeoutMs in 1..MAX_PUBLISH_TIMEOUT_MS) { "publish timeout out of range" }
        // Becomes the permit count of inboundSlots, so between 1 and 256 inbound dispatches can
        // run at once.
        require(maxInboundInFlight in 1..256)
    }

    // One receiving binding; the instance identity, not only the generation, is what isCurrent
    // compares.
    private class Attachment(
        val generation: Long,
        val scope: CoroutineScope,
        val router: RtmV2Router,
    )

    private val fanout = LocalStateFanout(localSessions, report)
    // One permit per running inbound dispatch; onInbound uses tryAcquire, so a full backlog drops
    // frames instead of suspending the RTM listener.
    private val inboundSlots = Semaphore(maxInboundInFlight)

    private val attachmentLock = Any()
    // Set by both attachForeground and fenceForeground; once true, attachForeground's check fails,
    // so an instance gets at most one foreground attachment.
    private var attachedOnce = false
    // Example: attach makes this 1 and hands back 1; detachForeground(1) clears the attachment and
    // moves this to 2; a repeated detachForeground(1) then finds nothing and returns.
    private var generation = 0L
    // Outside foreground mode the attachment exists from construction with generation 0 and runs
    // on the constructor's scope; foreground mode starts with none.
    private var attachment: Attachment? =
        if (requireForegroundAttachment) null
        else Attachment(
            generation = 0,
            scope = scope,
            router = RtmV2Router(
                selfDeviceId = selfDeviceId,
                ingress = ingress,
                echoResponder = echoResponder,
                echoSink = echoSink,
                hintSink = hintSink,
                isPaired = { deviceId -> peers.isPaired(deviceId) },
                sender = this,
                report = report,
            ),
        )

    @Volatile
    var viewfinderExchange: ViewfinderRtmExchange? = null

    /** Hands local state objects to the state sink of the current attachment's router. */
    val localStateSink: V2StateSink =
        object : V2StateSink {
            override suspend fun onState(
                update: StateObject,
                delivery: StateDelivery,
            ) {
                val bound = current() ?: return
                // Checked before switching context so a stale binding is skipped early, and
                // checked again inside because the attachment can change while withContext
                // dispatches.
                if (!isCurrent(bound)) return
                withContext(bound.scope.coroutineContext) {
                    if (isCurrent(bound)) {
                        // stateSink stays null until ensureReceiving sets it, so local updates
                        // before that are dropped here.
                        bound.router.stateSink?.onState(update, delivery)
                    }
                }
            }
        }

    @Volatile
    var previewWake: PreviewWakeRtm? = null

    suspend fun attachForeground(
        graphScope: CoroutineScope,
        ingress: IntervalCommandIngress?,
        echoResponder: TimeEchoResponder?,
        echoSink: TimeEchoSink?,
        hintSink: StateHintSink?,
    ): Long {
        val bound = synchronized(attachmentLock) {
            check(requireForegroundAttachment && !attachedOnce) { "foreground attachment already supplied" }
            val graphJob = graphScope.coroutineContext[Job]
            // A missing or finished graph job is rejected before attachedOnce is set, so a failed
            // check still allows a later attempt.
            check(graphJob?.isActive == true) { "live graph scope required" }
            attachedOnce = true
            // The SupervisorJob is parented on the graph job: cancelling the graph cancels this
            // scope, while cancelling this scope leaves the graph running, and one failing frame
            // does not cancel sibling frames.
            val ownedScope = CoroutineScope(
                graphScope.coroutineContext + SupervisorJob(graphScope.coroutineContext[Job]),
            )
            val next = Attachment(
                generation = ++generation,
                scope = ownedScope,
                router = RtmV2Router(
                    selfDeviceId = selfDeviceId,
                    ingress = ingress,
                    echoResponder = echoResponder,
                    echoSink = echoSink,
                    hintSink = hintSink,
                    isPaired = { peers.isPaired(it) },
                    sender = this,
                    report = report,
                ),
            )
            attachment = next
            next
        }
        // If listening fails, the new attachment is torn down by its generation and the error
        // rethrown; attachedOnce stays true, so attachForeground cannot be called again.
        try {
            link.listen { inbound -> onInbound(inbound, bound) }
        } catch (error: Exception) {
            detachForeground(bound.generation)
            throw error
        }
        // Callers pass this value to detachForeground.
        return bound.generation
    }

    fun detachForeground(expectedGeneration: Long) {
        val bound = synchronized(attachmentLock) {
            // Only a matching generation detaches, so a caller holding an old generation cannot
            // drop a newer attachment.
            attachment?.takeIf { it.generation == expectedGeneration }?.also {
                attachment = null
                generation++
            }
        }
        // Cancelled outside the lock; cancellation runs completion handlers such as the inbound
        // slot release.
        bound?.scope?.cancel()
    }

    /** Drops the current attachment and blocks any later foreground attachment. */
    internal fun fenceForeground() {
        val bound = synchronized(attachmentLock) {
            attachedOnce = true
            attachment.also {
                attachment = null
                generation++
            }
        }
        // Outside foreground mode the attachment's scope is the constructor's shared scope, so it
        // is only cleared, not cancelled.
        if (requireForegroundAttachment) bound?.scope?.cancel()
    }

    private fun requireAttached() {
        // Only foreground mode enforces this; otherwise publishing continues even after
        // fenceForeground has cleared the attachment.
        if (requireForegroundAttachment && current()?.takeIf(::isCurrent) == null) {
            throw IOException("foreground attachment unavailable")
        }
    }

    private fun current(): Attachment? = synchronized(attachmentLock) { attachment }

    private fun isCurrent(bound: Attachment): Boolean = synchronized(attachmentLock) {
        // A scope without a Job counts as live; a Job that is cancelled or completed makes the
        // binding stale.
        attachment === bound && !bound.scope.coroutineContext[Job].let { it != null && !it.isActive }
    }

    override suspend fun publishLocal(update: StateObject) {
        requireAttached()
        // recipients rejects objects written by another device before fanout sees them.
        val targets = recipients(update)
        fanout.publish(update, targets)
    }

    override suspend fun publishRtm(update: StateObject) {
        requireAttached()
        // Encoded once and reused for every recipient.
        val message = RtmV2Wire.forState(update)
        for (deviceId in recipients(update)) {
            val countdown = ShortCountdown.required(update)
            val target = TargetFiltering.required(update)
            // Peers lacking a capability the update needs are skipped rather than failing the
            // publish; both capability lambdas default to false, so by default such updates reach
            // no peer.
            if ((countdown && !supportsShortCountdown(deviceId)) ||
                (target && !supportsTargetFiltering(deviceId))
            ) continue
            // A failure for one peer, including a timeout or refusal, is reported and the loop
            // moves on; cancellation is rethrown so a cancelled caller stops.
            try {
                send(deviceId, message)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                report.report(
                    "v2-rtm-publish-failed",
                    mapOf("peer" to deviceId, "error" to (error.message ?: error::class.simpleName.orEmpty())),
                )
            }
        }
    }

    override suspend fun ensureReceiving(
        onUpdate: suspend (StateObject, StateDelivery) -> Unit,
    ) {
        // With no attachment this returns without listening, so in foreground mode it does nothing
        // before attachForeground.
        val bound = current() ?: return
        bound.router.stateSink = object : V2StateSink {
            override suspend fun onState(update: StateObject, delivery: StateDelivery) {
                onUpdate(update, delivery)
            }
        }
        // The listener is tied to this attachment; frames arriving after it is replaced are
        // dropped in onInbound.
        link.listen { inbound -> onInbound(inbound, bound) }
    }

    override suspend fun send(peerDeviceId: String, message: RtmV2Message) {
        requireAttached()
        require(peerDeviceId.isNotBlank() && peerDeviceId != selfDeviceId) { "invalid RTM recipient" }
        // Unlike publishRtm, which skips such peers, send throws so the caller learns an upgrade
        // is needed; the countdown check comes first, so a command needing both reports
        // countdown_upgrade_required.
        if (message is IntervalCommandDelivery &&
            ShortCountdown.required(message.command()) &&
            !supportsShortCountdown(peerDeviceId)
        ) throw IOException("countdown_upgrade_required")
        if ((message is IntervalCommandDelivery &&
                TargetFiltering.required(message.command())) ||
            (message is StateObjectPush &&
                TargetFiltering.required(message.obj))
        ) {
            if (!supportsTargetFiltering(peerDeviceId)) throw IOException("target_upgrade_required")
        }
        val text = RtmV2Wire.encode(message)
        publishText(peerDeviceId, text)
    }

    suspend fun sendViewfinder(peerDeviceId: String, text: String) {
        requireAttached()
        require(peerDeviceId.isNotBlank() && peerDeviceId != selfDeviceId) { "invalid RTM recipient" }
        // Counted in UTF-8 bytes: 3000 three-byte characters make 9000 bytes and are rejected.
        require(text.encodeToByteArray().size <= 8 * 1024) { "viewfinder message too large" }
        publishText(peerDeviceId, text)
    }

    suspend fun sendPreviewWake(
        cameraId: String,
        kind: PreviewWakeRtm.Kind,
        commandId: String,
    ) {
        requireAttached()
        require(cameraId.isNotBlank() && cameraId != selfDeviceId) { "invalid RTM recipient" }
        publishText(cameraId, PreviewWakeRtm.encode(cameraId, kind, commandId))
    }

    private suspend fun publishText(peerDeviceId: String, text: String) {
        // withTimeoutOrNull yields null on timeout, which keeps it apart from false, a refusal;
        // with the default this reads "RTM publish exceeded 5000 ms".
        val accepted = withTimeoutOrNull(publishTimeoutMs) {
            link.publish(peerDeviceId, text)
        }
        if (accepted != true) {
            throw IOException(
                if (accepted == null) "RTM publish exceeded $publishTimeoutMs ms"
                else "RTM publish refused",
            )
        }
    }

    private suspend fun recipients(update: StateObject): Set<String> {
        require(update.key.writerDeviceId == selfDeviceId) { "only local objects are published" }
        // Recipients come from the paired peers read at publish time.
        return V2StateRecipients.of(update, peers.pairedPeers())
    }

    private fun onInbound(inbound: RtmV2Inbound, bound: Attachment) {
        // Checked before taking a slot, so frames for a stale attachment use no permit.
        if (!isCurrent(bound)) return
        if (!inboundSlots.tryAcquire()) {
            report.report("v2-rtm-drop", mapOf("reason" to "inbound-backlog"))
            return
        }
        // Each frame is dispatched on the attachment scope; a slot is held until
        // the dispatch finishes, so excess frames are reported and dropped above.
        val launched = bound.scope.launch {
            // Rechecked because the attachment can be replaced between launch and start.
            if (!isCurrent(bound)) return@launch
            // A null handler counts as not handled; the router sees a frame only when neither
            // preview wake nor the viewfinder exchange claims it.
            val handledWake = previewWake?.handle(inbound.publisherId, inbound.text) == true
            val handledPreview = !handledWake &&
                viewfinderExchange?.handle(inbound.publisherId, inbound.text) == true
            if (!handledWake && !handledPreview && isCurrent(bound)) {
                bound.router.route(inbound.publisherId, inbound.text)
            }
        }
        // Released on every completion, including cancellation before the body starts, so
        // detaching cannot leak permits.
        launched.invokeOnCompletion { inboundSlots.release() }
    }
}
