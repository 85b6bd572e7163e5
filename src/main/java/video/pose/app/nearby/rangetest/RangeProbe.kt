package video.pose.app.nearby.rangetest

import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one probe loop per carrier link, each in its own coroutine, and reports one
 * [RangeLog.CarrierTick] per carrier and tick.
 */
class RangeProbe(
    private val log: RangeLog,
    private val links: List<RangeLink>,
    private val conditions: RangeConditionState,
    private val hello: RangeWire.Hello,
    private val pin: RangePeerPin = RangePeerPin { runId, peerId ->
        log.run(runId)
        log.peer(peerId)
    },
    internal val clock: RangeClock = SystemRangeClock,
    private val random: Random = Random(22082L),
    internal val options: ProbeOptions = ProbeOptions(),
    private val abort: () -> String? = { null },
    private val onTick: (RangeLog.CarrierTick) -> Unit = {}
) {
    data class ProbeOptions(
        val tickMs: Long = 5_000,
        val pingsPerTick: Int = 10,
        val pingDeadlineMs: Long = 400,
        val burstMs: Long = 4_000,
        /** Burst targets differ by transport: carriers whose name starts with "ble" use the BLE target. */
        val bleDownTargetBytes: Int = 8 * 1024,
        val wifiDownTargetBytes: Int = 64 * 1024,
        val receiveSliceMs: Long = 500,
        val upEndGraceMs: Long = 1_000,
        val upFrameBytes: Int = 1024,
        /** Deadline for sending a PUSH and receiving the peer's READY for it. */
        val readyMs: Long = 2_000,
        /** Window for sending one SYNC frame and receiving its echoed nonce. */
        val resyncMs: Long = 5_000
    )

    // The absolute deadline is turned into the time left on the same clock, which is zero or
    // negative once the deadline has passed.
    internal suspend fun sendBy(link: RangeLink, frame: ByteArray, deadline: Long, what: String): Boolean =
        link.sendWithin(frame, deadline - clock.elapsedMs()) {
            log.linkFailure(link.carrier, "send deadline: $what")
        }

    // The serial is kept in 31 bits, so it is never negative and wraps from 0x7fffffff to 0
    // instead of going negative.
    private var burstSerial = random.nextInt() and 0x7fff_ffff
    private fun nextBurst(): Int {
        // For example, 0x7fffffff + 1 is 0x80000000, which the mask turns into 0.
        burstSerial = (burstSerial + 1) and 0x7fff_ffff
        return burstSerial
    }

    suspend fun run() {
        coroutineScope {
            // coroutineScope returns only after every link loop has ended, and a failure in one
            // loop cancels the others.
            links.forEach { link -> launch { runLink(link) } }
        }
    }

    private val aborted = AtomicBoolean(false)
    private val connectedAt = ConcurrentHashMap<RangeLink, Long>()

    /**
     * Returns true once an abort has been requested; the reason is logged only once across
     * all carriers.
     */
    private fun checkAbort(): Boolean {
        if (aborted.get()) return true
        // The abort callback is asked on each check until it first returns a reason.
        val reason = abort() ?: return false
        // Only the carrier that wins the compareAndSet logs the reason; every caller still returns
        // true.
        if (aborted.compareAndSet(false, true)) log.abort(reason)
        return true
    }

    internal suspend fun runLink(link: RangeLink) {
        // The link is retired on every exit path, cancellation included.
        try {
            // Abort and cancellation are checked only between ticks, so a tick that has started
            // runs to its end.
            while (coroutineContext.isActive && !checkAbort()) {
                val tickStart = clock.elapsedMs()
                val tick = tick(link)
                log.tick(tick)
                onTick(tick)
                // The next tick starts tickMs after this one started; after an overrun it starts at once.
                val spent = clock.elapsedMs() - tickStart
                // With tickMs 5000, a tick that took 3200 ms sleeps 1800 ms; one that took 6000 ms
                // does not sleep.
                val remaining = options.tickMs - spent
                if (remaining > 0) clock.sleep(remaining)
            }
        } finally {
            withContext(NonCancellable) { link.retire() }
        }
    }

    private suspend fun tick(link: RangeLink): RangeLog.CarrierTick {
        val condition = conditions.current()
        var state = link.snapshot().state
        var failure: String? = null

        // A link that is not up is reopened; if that fails, the tick is logged as down with the reason.
        if (state != "up") {
            // remove returns the connect time only once, so each connection logs at most one
            // disconnect; -1 stands in when there is no status.
            connectedAt.remove(link)?.let { since ->
                val now = clock.elapsedMs()
                log.disconnect(link.carrier, link.lastDisconnectStatus ?: -1, now, now - since)
            }
            failure = try {
                val openHello = hello.copy(
                    // Once aborted, the peer is no longer asked to keep reconnecting.
                    ready = !(aborted.get()),
                    // The pinned run id goes out with the hello.
                    runId = pin.runId()
                )
                link.open(openHello, { peerHello -> pin.admit(peerHello) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception becomes a failure named by its class; a null result from
                // open means the link is up.
                e.javaClass.simpleName
            }
            if (failure != null) {
                log.linkFailure(link.carrier, failure)
                state = "down"
            } else {
                val now = clock.elapsedMs()
                connectedAt[link] = now
                log.connect(link.carrier, 0, now)
                state = "up"
            }
            if (state != "up") {
                return RangeLog.CarrierTick(
                    carrier = link.carrier,
                    meters = condition.meters,
                    pocket = condition.pocket,
                    elapsedMs = clock.elapsedMs(),
                    state = state,
                    samples = conditions.samples(link.carrier, condition),
                    mixed = conditions.current().generation != condition.generation,
                    why = failure
                )
            }
        }

        var ping = pingRound(link)
        var down = downstream(link)
        // A timed-out burst may leave the peer out of step: resync, and retire the link if that fails too.
        if (down.timedOut) resync(link)
        // If the resync after the downstream burst retired the link, upstream is skipped and
        // recorded as timed out with zero bytes.
        var up = if (link.snapshot().state != "up") {
            Burst(targetOf(link), 0, 0, timedOut = true)
        } else {
            upstream(link)
        }
        // A resync is attempted only if the link is still up.
        if (up.timedOut && link.snapshot().state == "up") resync(link)

        val snap = link.snapshot()

        // A condition change during the tick marks it as mixed.
        val tail = conditions.current().generation != condition.generation
        val samples = if (tail) conditions.samples(link.carrier, condition)
                      else conditions.sample(link.carrier, condition)

        return RangeLog.CarrierTick(
            carrier = link.carrier,
            meters = condition.meters,
            pocket = condition.pocket,
            elapsedMs = clock.elapsedMs(),
            state = snap.state,
            rssiAdv = snap.rssiAdv,
            rssiConn = snap.rssiConn,
            // The RSSI reported in the peer's pongs wins; otherwise the link's own view is used.
            rssiPeer = ping.peerRssi ?: snap.rssiPeer,
            phyRequested = snap.phyRequested,
            phyTx = snap.phyReported?.tx,
            phyRx = snap.phyReported?.rx,
            rttMs = ping.rtts,
            pings = options.pingsPerTick,
            pongs = ping.pongs,
            pingDeadline = ping.deadlines,
            downReq = down.requested,
            downBytes = down.bytes,
            downMs = down.elapsedMs,
            downTimeout = down.timedOut,
            upReq = up.requested,
            upBytes = up.bytes,
            upMs = up.elapsedMs,
            upTimeout = up.timedOut,
            samples = samples,
            mixed = tail
        )
    }

    private data class PingRound(
        val rtts: List<Long>,
        val pongs: Int,
        val deadlines: Int,
        val peerRssi: Int?
    )

    /**
     * Sends [ProbeOptions.pingsPerTick] nonced pings, each waiting for its matching pong
     * until its own deadline.
     */
    private suspend fun pingRound(link: RangeLink): PingRound {
        val rtts = ArrayList<Long>(options.pingsPerTick)
        var pongs = 0; var deadlines = 0; var peerRssi: Int? = null
        // Stale inbound frames from the previous round must not be mistaken for replies.
        link.drain()
        repeat(options.pingsPerTick) {
            val nonce = ByteArray(16).also(random::nextBytes)
            val t0 = clock.elapsedMs()
            val frame = RangeWire.ping(nonce)
            val deadline = t0 + options.pingDeadlineMs
            // If the send fails, the ping counts as a missed deadline; sending and waiting share
            // the same deadline.
            val pong = if (sendBy(link, frame, deadline, "PING")) awaitPong(link, nonce, deadline) else null
            if (pong == null) deadlines++ else {
                // The RTT is measured from before the send, so it includes the send time.
                pongs++; rtts += (clock.elapsedMs() - t0)
                // When several pongs carry an RSSI, the last one is kept.
                pong.rssi?.let { peerRssi = it }     // peer's received RSSI, only when provided
            }
        }
        return PingRound(rtts, pongs, deadlines, peerRssi)
    }

    private suspend fun awaitPong(link: RangeLink, nonce: ByteArray, deadline: Long): RangeWire.Pong? {
        while (true) {
            val remaining = deadline - clock.elapsedMs()
            if (remaining <= 0) return null
            // A receive error or a null frame ends the wait as a missed pong.
            val frame = try {
                link.receive(remaining)
            } catch (e: Exception) {
                null
            } ?: return null
            val pong = RangeWire.decodePong(frame) ?: continue   // not a pong — keep waiting
            // A pong with the wrong nonce answers an earlier ping that missed its deadline.
            if (pong.nonce.contentEquals(nonce)) return pong
        }
    }

    private data class Burst(val requested: Int, val bytes: Int, val elapsedMs: Long, val timedOut: Boolean)

    private fun targetOf(link: RangeLink) =
        if (link.carrier.startsWith("ble")) options.bleDownTargetBytes
        else options.wifiDownTargetBytes

    /**
     * Receives frames in slices until [accept] returns a value, the deadline passes, or the
     * link is no longer up.
     */
    private suspend fun <T> awaitFrame(link: RangeLink, deadline: Long, accept: (ByteArray) -> T?): T? {
        while (true) {
            val remaining = deadline - clock.elapsedMs()
            if (remaining <= 0) return null
            val frame = try {
                // Waiting in slices checks the link state at least every receiveSliceMs; 4000 ms
                // left means up to 8 receives of 500 ms.
                link.receive(minOf(remaining, options.receiveSliceMs))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (frame == null) {
                // A null frame while the link is still up just means nothing arrived in this
                // slice.
                if (link.snapshot().state != "up") return null
            } else {
                accept(frame)?.let { return it }
            }
        }
    }

    /**
     * Asks the peer to send [targetOf] bytes within one burst window and counts what arrives.
     */
    private suspend fun downstream(link: RangeLink): Burst {
        val target = targetOf(link)
        val burst = nextBurst()
        link.drain()
        val t0 = clock.elapsedMs()
        val pull = RangeWire.pull(burst, target, options.burstMs.toInt())
        val deadline = t0 + options.burstMs
        if (!sendBy(link, pull, deadline, "PULL"))
            return Burst(target, 0, clock.elapsedMs() - t0, timedOut = true)

        var bytes = 0
        val end = awaitFrame(link, deadline) { frame ->
            // Only this burst's data and end frames count.
            RangeWire.decodeData(frame)?.let { if (it.burst == burst) bytes += it.bytes }
            RangeWire.decodeEnd(frame)?.takeIf { it.burst == burst }
        }
        val elapsed = clock.elapsedMs() - t0
        // The byte count is our own; the end frame only marks completion.
        return Burst(target, bytes, elapsed, timedOut = end == null)
    }

    /**
     * Asks the peer to accept [targetOf] bytes, waits for its READY, then pushes the burst
     * while waiting for the peer's UP_END report.
     */
    private suspend fun upstream(link: RangeLink): Burst = coroutineScope {
        val target = targetOf(link)
        val burst = nextBurst()
        link.drain()
        val t0 = clock.elapsedMs()
        // The PUSH send and the READY wait share one readyMs budget, for example t0 + 2000.
        if (!sendBy(link, RangeWire.push(burst, target, options.burstMs.toInt()), t0 + options.readyMs, "PUSH"))
            return@coroutineScope Burst(target, 0, clock.elapsedMs() - t0, timedOut = true)
        // Wait for the peer's READY for this burst before pushing.
        val ready = awaitFrame(link, t0 + options.readyMs) { frame ->
            RangeWire.decodeReady(frame)?.takeIf { it == burst }
        }
        if (ready == null) return@coroutineScope Burst(target, 0, clock.elapsedMs() - t0, timedOut = true)
        val sendStart = clock.elapsedMs()
        // The peer gets burstMs plus a grace period to report, for example 4000 + 1000 = 5000 ms
        // after sendStart.
        val deadline = sendStart + options.burstMs + options.upEndGraceMs
        // The writer starts undispatched and pushes while this coroutine waits for UP_END.
        val writer = launch(start = CoroutineStart.UNDISPATCHED) {
            pushWriter(target, sendStart, link, burst, deadline)
        }
        val end = awaitFrame(link, deadline) { frame ->
            RangeWire.decodeUpEnd(frame)?.takeIf { it.burst == burst }
        }
        // The writer is stopped once UP_END arrives or the deadline passes; coroutineScope still
        // waits for it to finish.
        writer.cancel()
        // A short count is reported as timed out as well.
        if (end != null) Burst(target, end.bytes, end.elapsedMs.toLong(),
                               end.timedOut || end.bytes < target)
        else Burst(target, 0, clock.elapsedMs() - t0, timedOut = true)
    }

    /**
     * Sends a nonced SYNC and waits for the peer to echo the nonce; if either step fails,
     * the link is retired.
     */
    private suspend fun resync(link: RangeLink) {
        val nonce = ByteArray(16).also(random::nextBytes)
        val t0 = clock.elapsedMs()
        // If the SYNC send fails, the wait for the echo is skipped.
        val heard = sendBy(link, RangeWire.sync(nonce), t0 + options.resyncMs, "SYNC") && awaitFrame(link, t0 + options.resyncMs) { frame ->
            RangeWire.nonce(frame, 25)?.takeIf { it.contentEquals(nonce) }
        } != null
        if (!heard) {
            log.linkFailure(link.carrier, "resync failed: link retired")
            // Retiring must not be cut short by cancellation.
            withContext(NonCancellable) { retireLinkAfterResync(link) }
        }
    }

    private suspend fun retireLinkAfterResync(
        link: RangeLink,
    ): Result<Unit> = withContext(NonCancellable) { runCatching { link.close() } }

    private suspend fun pushWriter(
        target: Int,
        sendStart: Long,
        link: RangeLink,
        burst: Int,
        last: Long,
    ) = coroutineScope {
        val writer = launch {
            var bytes = 0
            var seq = 0
            while (true) {
                if (bytes >= target ||
                    clock.elapsedMs() - sendStart >= options.burstMs) break
                // The first frame is a short probe; later frames are capped at 4 KiB.
                val size =
                    if (seq == 0) {
                        minOf(16, target)
                    } else {
                        minOf(options.upFrameBytes, minOf(4096, target - bytes))
                    }
                val data = RangeWire.data(burst, seq, RangeWire.filler(size, seq.toLong()))
                // A failed DATA send stops the writer without sending END.
                if (!sendBy(link, data, last, "DATA")) return@launch
                bytes += size
                seq += 1
            }
            // END reports the frame count and the bytes actually sent.
            sendBy(
                link,
                RangeWire.end(burst, seq, bytes),
                last,
                "END",
            )
        }
        writer.join()
    }
}
