/*
 * RangeBeacon answers range-test probes on each link handed to serve and reports the results as
 * carrier ticks. The first peer that passes admit is pinned, and every later link must come from
 * the same shortId. Each served link runs a receive loop. A ping gets a PONG carrying RSSI and
 * PHY, and a sync probe gets a SYNC_ACK. A pull gets a stream of DATA frames and then END. A push
 * opens an Upstream window that counts incoming DATA until END or a deadline, then replies UP_END
 * and emits a tick. The pinned peer and the abort latch are shared across links, while the
 * Upstream and the counters belong to one serve call.
 */
package video.pose.app.nearby.rangetest

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The receive half: answers probes on each accepted link. An armed upstream window that is
 * closed without a matching END still yields a tick, flagged partial.
 */
class RangeBeacon(
    private val log: RangeLog,
    private val hello: RangeWire.Hello,
    private val paired: Set<String> = emptySet(),
    private val clock: RangeClock = SystemRangeClock,
    private val options: Options = Options(),
    private val abort: () -> String? = { null },
    private val onTick: (RangeLog.CarrierTick) -> Unit = {},
) {
    // receiveSliceMs bounds each receive, so the abort check and the upstream deadline are tested
    // at least that often. firstDataGraceMs extends a window whose first DATA has not yet arrived.
    data class Options(
        val receiveSliceMs: Long = 500L,
        val replyDeadlineMs: Long = 2_000L,
        val firstDataGraceMs: Long = 2_000L,
    )

    // Written only inside the synchronized block in admit. It is volatile so probeShortId can read
    // it without taking the lock.
    @Volatile
    private var probe: String? = null

    /** The peer shortId this beacon has pinned, or null. */
    val probeShortId: String?
        get() = probe

    // Latches once abort() returns a reason, so later checks skip calling abort() again.
    private val aborted = AtomicBoolean(false)

    // Used as the handshake callback of link.open. A non-null result refuses the peer with that
    // reason. Of all verification failures, only "paired phone" is logged as a refusal.
    internal fun admit(reply: RangeWire.Hello): String? {
        val verdict = RangeWire.verifyProbe(hello.runId, reply, paired)
        if (verdict != null) {
            if (verdict == "paired phone") log.refused("paired")
            return verdict
        }
        val first: Boolean
        // The check and the pin happen under one lock so that two links opening at once cannot pin
        // different peers.
        synchronized(this) {
            val pinned = probe
            if (pinned == null) {
                probe = reply.shortId
                first = true
            } else {
                if (pinned != reply.shortId) return "peer mismatch"
                first = false
            }
        }
        if (first) log.peer(reply.shortId)
        return null
    }

    private fun checkAbort(): Boolean {
        if (aborted.get()) return true
        val reason = abort() ?: return false
        // compareAndSet makes log.abort run only once, even when several links see the reason
        // together.
        if (aborted.compareAndSet(false, true)) log.abort(reason)
        return true
    }

    // Returns false when the frame is not sent within replyDeadlineMs, after logging which reply
    // missed its deadline.
    private suspend fun reply(link: RangeLink, frame: ByteArray, what: String): Boolean =
        link.sendWithin(frame, options.replyDeadlineMs) {
            log.linkFailure(link.carrier, "send deadline: $what")
        }

    /** Runs the link until it drops or the run is stopped. */
    suspend fun serve(link: RangeLink) {
        if (checkAbort()) {
            withContext(NonCancellable) { link.close() }
            return
        }
        // Holds null on success or a failure reason. Other exceptions become their simple class
        // name, while cancellation closes the link and is rethrown.
        val opened = try {
            link.open(hello, ::admit)
        } catch (e: CancellationException) {
            withContext(NonCancellable) { link.close() }
            throw e
        } catch (e: Exception) {
            e.javaClass.simpleName
        }
        if (opened != null) {
            log.linkFailure(link.carrier, opened)
            withContext(NonCancellable) { link.close() }
            return
        }
        val connectedAt = clock.elapsedMs()
        log.connect(link.carrier, 0, connectedAt)
        // IntRef lets closeUpstream update these counters in place across calls.
        val samples = Ref.IntRef()
        val pongsAnswered = Ref.IntRef()
        var upstream: Upstream? = null
        try {
            while (coroutineContext.isActive) {
                if (checkAbort()) return
                // If no DATA has arrived, the deadline runs from the announcement plus the grace.
                // For example, announced at 1000 with a 3000 window and 2000 grace, it closes
                // after 6000. If the first DATA arrived at 1500, it closes after 4500 instead.
                // Either way the window closes as partial.
                upstream?.let { up ->
                    val deadline = if (up.firstAt < 0) up.announcedAt + up.windowMs + options.firstDataGraceMs
                    else up.firstAt + up.windowMs
                    if (clock.elapsedMs() > deadline) {
                        closeUpstream(link, samples, pongsAnswered, up, ended = false)
                        upstream = null
                    }
                }
                val frame = link.receive(options.receiveSliceMs)
                if (frame == null) {
                    // A null frame while the link is still "up" is only a timed-out slice. Any
                    // other state ends the session.
                    if (link.snapshot().state == "up") continue
                    return
                }
                val arrivedAt = link.lastArrivalMs ?: clock.elapsedMs()
                // Every decoder runs on each frame, and the when below acts on the first match in
                // this order.
                val ping = RangeWire.nonce(frame, 16)
                val syncProbe = RangeWire.nonce(frame, 24)
                val pull = RangeWire.decodePull(frame)
                val push = RangeWire.decodePush(frame)
                val data = RangeWire.decodeData(frame)
                val end = RangeWire.decodeEnd(frame)
                when {
                    ping != null -> {
                        // Only PONGs actually delivered are counted, and the count resets each
                        // time an upstream window closes.
                        if (reply(link, RangeWire.pong(ping, link.snapshot().rssiAdv, phyOf(link)), "PONG")) {
                            pongsAnswered.element++
                        }
                    }
                    syncProbe != null -> {
                        // A sync probe abandons any open upstream window, reporting it as partial.
                        upstream?.let { closeUpstream(link, samples, pongsAnswered, it, ended = false) }
                        upstream = null
                        reply(link, RangeWire.syncAck(syncProbe), "SYNC_ACK")
                    }
                    pull != null -> serveBurst(link, pull, samples.element)
                    push != null -> {
                        upstream?.let { closeUpstream(link, samples, pongsAnswered, it, ended = false) }
                        // A new push closes the previous window first. The announced deadline
                        // becomes the window length, measured from the first DATA.
                        upstream = Upstream(push.burst, push.bytes, push.deadlineMs.toLong(), arrivedAt)
                        reply(link, RangeWire.ready(push.burst), "READY")
                    }
                    data != null -> {
                        val up = upstream
                        if (up != null && up.burst == data.burst) {
                            if (up.firstAt < 0) up.firstAt = arrivedAt
                            // DATA arriving after the window has elapsed is ignored, as is DATA
                            // for a burst other than the open one.
                            if (arrivedAt - up.firstAt <= up.windowMs) {
                                up.frames++
                                up.bytes += data.bytes
                                up.lastAt = arrivedAt
                            }
                        }
                    }
                    end != null -> {
                        val up = upstream
                        if (up != null && up.burst == end.burst) {
                            // END counts as a clean finish only if DATA arrived and END fell
                            // inside the window. Otherwise the window closes as partial.
                            val inWindow = up.firstAt >= 0 && arrivedAt - up.firstAt <= up.windowMs
                            if (inWindow) up.lastAt = arrivedAt
                            closeUpstream(link, samples, pongsAnswered, up, ended = inWindow)
                            upstream = null
                        }
                    }
                    // A frame of type 31 ends the session.
                    RangeWire.type(frame) == 31 -> return
                }
            }
        } finally {
            // Runs on every exit, including abort and cancellation. A missing disconnect status is
            // logged as -1.
            withContext(NonCancellable) { link.close() }
            val disconnectedAt = clock.elapsedMs()
            log.disconnect(
                link.carrier,
                link.lastDisconnectStatus ?: -1,
                disconnectedAt,
                disconnectedAt - connectedAt,
            )
        }
    }

    private class Upstream(
        val burst: Int,
        val requested: Int,
        val windowMs: Long,
        val announcedAt: Long,
    ) {
        var bytes = 0
        var frames = 0
        /**
         * -1 marks that no in-window DATA has arrived yet.
         */
        var firstAt = -1L
        var lastAt = -1L
    }

    private suspend fun closeUpstream(
        link: RangeLink,
        samples: Ref.IntRef,
        pongsAnswered: Ref.IntRef,
        up: Upstream,
        ended: Boolean,
    ) {
        // The span is 0 with no data, and last minus first arrival on a clean END. When cut off,
        // it is the full window. It is clamped to fit the Int field of UP_END.
        val spanMs = when {
            up.firstAt < 0 -> 0L
            ended -> up.lastAt - up.firstAt
            else -> up.windowMs
        }.coerceIn(0L, Int.MAX_VALUE.toLong())
        reply(link, RangeWire.upEnd(up.burst, up.frames, up.bytes, spanMs.toInt(), !ended), "UP_END")
        // The sample counts even if UP_END could not be sent.
        samples.element++
        val snap = link.snapshot()
        val carrierTick = RangeLog.CarrierTick(
            link.carrier,
            0,
            false,
            clock.elapsedMs(),
            snap.state,
            snap.rssiAdv,
            phyRequested = snap.phyRequested,
            phyTx = snap.phyReported?.tx,
            phyRx = snap.phyReported?.rx,
            pongs = pongsAnswered.element,
            upReq = up.requested,
            upBytes = up.bytes,
            upMs = spanMs,
            upTimeout = !ended || up.bytes < up.requested,
            samples = samples.element,
        )
        log.tick(carrierTick)
        onTick(carrierTick)
        pongsAnswered.element = 0
    }

    // Streams the pulled bytes within the peer's deadline and then reports a download tick. The
    // samples value is only copied into the tick and is not incremented here.
    private suspend fun serveBurst(link: RangeLink, pull: RangeWire.Pull, samples: Int) {
        val startedAt = clock.elapsedMs()
        val giveUpAt = startedAt + pull.deadlineMs
        var sent = 0
        var bytes = 0
        while (bytes < pull.bytes && clock.elapsedMs() < giveUpAt) {
            // Sends chunks of at most 4096 bytes. For example, a 10000-byte pull sends frames 0, 1
            // and 2 of 4096, 4096 and 1808 bytes.
            val size = (pull.bytes - bytes).coerceAtMost(4096)
            val delivered = link.sendWithin(
                RangeWire.data(pull.burst, sent, RangeWire.filler(size, sent.toLong())),
                giveUpAt - clock.elapsedMs(),
            ) { log.linkFailure(link.carrier, "send deadline: DATA") }
            if (!delivered) break
            sent++
            bytes += size
        }
        // END is skipped once the link has dropped. The tick below is still emitted.
        if (link.snapshot().state == "up") {
            reply(link, RangeWire.end(pull.burst, sent, bytes), "END")
        }
        val snap = link.snapshot()
        val carrierTick = RangeLog.CarrierTick(
            link.carrier,
            0,
            false,
            clock.elapsedMs(),
            snap.state,
            snap.rssiAdv,
            phyRequested = snap.phyRequested,
            phyTx = snap.phyReported?.tx,
            phyRx = snap.phyReported?.rx,
            downReq = pull.bytes,
            downBytes = bytes,
            downMs = clock.elapsedMs() - startedAt,
            downTimeout = bytes < pull.bytes,
            samples = samples,
        )
        log.tick(carrierTick)
        onTick(carrierTick)
    }

    // Maps the reported transmit PHY to the code carried in PONG, with 0 for an unknown or missing
    // PHY.
    private fun phyOf(link: RangeLink): Int = when (link.snapshot().phyReported?.tx) {
        "1M" -> 1
        "2M" -> 2
        "coded" -> 3
        else -> 0
    }
}
