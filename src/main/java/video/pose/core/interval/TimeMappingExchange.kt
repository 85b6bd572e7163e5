package video.pose.core.interval

import java.util.Arrays
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import video.pose.core.util.Lock
import video.pose.core.util.fromBase64

/**
 * Runs timed probe/echo exchanges with riders and commits the resulting time
 * mappings.
 *
 * Exchanges are triggered by BEGIN commands whose mapping is missing or wider
 * than [Config.targetUncertaintyMs], by link changes (rate limited per rider by
 * [Config.linkRefreshMs]), and by commands still waiting on a rider's clock.
 *
 * Local routes are probed first; the internet relay is used only when no local
 * sample was obtained. Mappings are committed through [TimeMappingAdmission]
 * when one is set, otherwise through [TrustedTimeMappingWriter].
 */
class TimeMappingExchange(
    private val cameraId: String,
    private val time: CameraTimeSource,
    private val local: LocalPeerSessions,
    private val rtm: RtmV2Sender?,
    private val riderIssuerKey: suspend (riderDeviceId: String) -> ByteArray?,
    private val writer: TrustedTimeMappingWriter,
    /** Invoked after a mapping is stored. */
    private val onMappingCommitted: suspend () -> Unit,
    private val scope: CoroutineScope,
    private val config: Config = Config(),
    /**
     * When set, supplies the peer authority for each attempt and commits the
     * mappings instead of [writer].
     */
    private val admission: TimeMappingAdmission? = null,
    private val log: (String) -> Unit = {},
) : TimeEchoSink {

    /** Tuning knobs; all durations are in milliseconds. */
    data class Config(
        val maxAttempts: Int = 4,
        val initialBackoffMs: Long = 500,
        val maxBackoffMs: Long = 8_000,
        val echoTimeoutMs: Long = 5_000,
        /** Nonce lifetime. Bounded memory against echoes that never come. */
        val nonceTtlMs: Long = 10_000,
        val maxOutstanding: Int = 64,
        /** An exchange already at or below this uncertainty is not repeated. */
        val targetUncertaintyMs: Long = 250,
        /** Minimum gap between link-change exchanges for one rider. */
        val linkRefreshMs: Long = 60_000,
    ) {
        init {
            require(maxAttempts in 1..16 && initialBackoffMs >= 0 && maxBackoffMs >= initialBackoffMs)
            require(echoTimeoutMs > 0 && nonceTtlMs > 0 && maxOutstanding >= 1)
            require(targetUncertaintyMs >= 0 && linkRefreshMs >= 0)
        }
    }

    data class Outcome(
        /** Mappings committed to the trusted store. */
        val stored: Int,
        /** Lowest-uncertainty mapping observed, whether or not it was stored. */
        val best: TrustedTimeMapping?,
    )

    private val lock = Lock()
    private val outstanding = mutableMapOf<String, Outstanding>()
    private val jobs = mutableMapOf<String, Job>()
    private val linkAsked = mutableMapOf<String, CameraInstant>()

    /**
     * Start an exchange for [riderId] unless one is already running. A failure
     * to launch the exchange is ignored.
     */
    fun request(riderId: String) {
        val job = lock.withLock {
            if (jobs[riderId]?.isCompleted == false) return
            val created = try {
                // Started lazily so the job is in the map before it can run or finish.
                scope.launch(start = CoroutineStart.LAZY) { exchange(riderId) }
            } catch (e: Exception) {
                return
            }
            created.also { jobs[riderId] = it }
        }
        /**
         * The handler is attached outside the lock because it takes the lock itself and can run at
         * once on this thread. It removes the entry only if the map still holds this job, so a
         * newer job for the same rider is never dropped.
         */
        job.invokeOnCompletion { lock.withLock { if (jobs[riderId] === job) jobs.remove(riderId) } }
        job.start()
    }

    /**
     * Request a refresh only when the mapping for the rider's planned interval
     * is missing or wider than [Config.targetUncertaintyMs].
     */
    fun refreshFor(begin: BeginInterval, mapper: IntervalTimeMapper): Boolean {
        val boot = time.now().bootId
        val start = mapper.map(begin.plan.riderDeviceId, begin.plan.plannedStart, boot)
        val end = mapper.map(begin.plan.riderDeviceId, begin.plan.plannedEnd, boot)
        // If either end has no mapping, the bound is null and a refresh is requested.
        val need = if (start != null && end != null) maxOf(start.uncertaintyMs, end.uncertaintyMs) else null
        return refresh(begin.issuerDeviceId, need, "BEGIN")
    }

    /**
     * Follow a link change. A rider is asked at most once per
     * [Config.linkRefreshMs] within one boot.
     */
    fun refreshOnLink(riderId: String, boundMs: Long?): Boolean {
        val now = time.now()
        val recent = lock.withLock {
            val last = linkAsked[riderId]
            // A stamp from another boot, or a clock that went backwards, does not count as recent.
            if (last != null && last.bootId == now.bootId && now.elapsedMs >= last.elapsedMs &&
                now.elapsedMs - last.elapsedMs < config.linkRefreshMs
            ) {
                true
            } else {
                if (boundMs == null || boundMs > config.targetUncertaintyMs) {
                    linkAsked.values.removeAll {
                        it.bootId != now.bootId || now.elapsedMs < it.elapsedMs ||
                            now.elapsedMs - it.elapsedMs >= config.linkRefreshMs
                    }
                    // A stamp is recorded only when a refresh will actually be requested, so a
                    // tight bound does not use up the rate limit. Stale stamps are pruned in the
                    // same pass.
                    linkAsked[riderId] = now
                }
                false
            }
        }
        return refresh(riderId, boundMs, "link", held = recent)
    }

    private fun refresh(riderId: String, boundMs: Long?, cause: String, held: Boolean = false): Boolean {
        // A held rider is never refreshed, whatever its bound.
        val need = !held && (boundMs == null || boundMs > config.targetUncertaintyMs)
        try {
            // Logging failures are swallowed so they cannot stop a refresh.
            log("time mapping $cause boundMs=${boundMs ?: "-"} targetMs=${config.targetUncertaintyMs} refresh=${if (held) "held" else need}")
        } catch (e: Exception) {
        }
        if (need) request(riderId)
        return need
    }

    /** Request refresh for every rider with a command still waiting on its clock. */
    fun requestFor(snapshot: CameraSnapshot) {
        // Deduplicated so each rider gets one request, however many commands wait on it.
        snapshot.commands.values
            .filter { it.result.disposition == CommandDisposition.PENDING_TIME }
            .mapNotNull { (it.command as? BeginInterval)?.issuerDeviceId }
            .toSet()
            .forEach(::request)
    }

    /**
     * Run the backoff schedule for one rider: up to [Config.maxAttempts] probes,
     * stopping early once a sample reaches the target uncertainty. Failed
     * attempts are retried after an exponentially growing delay.
     */
    suspend fun exchange(riderId: String): Outcome {
        var stored = 0
        var best: TrustedTimeMapping? = null
        var backoff = config.initialBackoffMs
        // With the defaults, the waits between attempts are 500, 1000 and 2000 ms. There is no
        // wait after the last attempt, and waits are capped at maxBackoffMs.
        repeat(config.maxAttempts) { attempt ->
            val authority = try {
                admission?.snapshot(riderId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // With admission configured, an attempt without an authority probes nothing.
            val mapping = if (admission == null || authority != null) probeOnce(riderId, authority) else null
            if (mapping != null) {
                // The best sample is kept whether or not it is stored.
                if (best == null || mapping.uncertaintyMs < best.uncertaintyMs) best = mapping
                val accepted = try {
                    // The authority is non-null here because, with admission set, probing only ran
                    // when an authority was obtained.
                    if (admission != null) admission.commit(mapping, checkNotNull(authority)) else writer.offer(mapping)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                // Only a mapping that was actually persisted is announced.
                if (accepted) {
                    stored++
                    try {
                        onMappingCommitted()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                }
                // Stops once the target is met, even if the commit was refused.
                if (mapping.uncertaintyMs <= config.targetUncertaintyMs) {
                    return Outcome(stored, best)
                }
            }
            if (attempt + 1 < config.maxAttempts) {
                delay(backoff)
                backoff = minOf(backoff * 2, config.maxBackoffMs)
            }
        }
        return Outcome(stored, best)
    }

    /**
     * Probes every local route to the rider and falls back to the internet relay
     * when none produced a sample. Null when no sample was obtained.
     */
    private suspend fun probeOnce(
        riderId: String,
        authority: TimeMappingPeerAuthority?,
    ): TrustedTimeMapping? {
        var best: TrustedTimeMapping? = null
        val routes = try {
            local.routesTo(riderId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        for (route in routes) {
            // Routes that lead to another peer are skipped.
            if (route.peerDeviceId != riderId) continue
            val sample = probeLocal(riderId, route, authority)
            if (sample != null && (best == null || sample.uncertaintyMs < best.uncertaintyMs)) {
                best = sample
            }
        }
        // The relay is tried only when no local route produced a sample.
        return best ?: probeRtm(riderId, authority)
    }

    private suspend fun probeLocal(
        riderId: String,
        route: LocalControlRoute,
        authority: TimeMappingPeerAuthority?,
    ): TrustedTimeMapping? {
        // The entry and its send time are registered before the request goes out.
        val entry = register(riderId, route.route, echo = null, authority = authority) ?: return null
        return try {
            val echo = try {
                withTimeoutOrNull(config.echoTimeoutMs) { route.request(entry.probe) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return null
            // Arrival time is read before the checks, so verification time does not widen the
            // round trip.
            val t1 = time.now()
            if (echo.riderId != riderId || echo.cameraId != cameraId) return null
            // Verify against the issuer key that admission bound to this peer.
            if (authority != null &&
                !TimeEchoSignature.verify(echo, authority.issuerPublicKeyBase64.fromBase64())
            ) return null
            // Rejects an echo whose entry was evicted, already consumed or past the nonce TTL.
            if (!consume(echo.nonce, entry) || expired(entry, t1)) return null
            TimeMappingMath.sample(entry.probe, entry.t0, t1, echo)
        } finally {
            // Removes the entry on timeout or failure. The identity check leaves any other
            // attempt's entry alone.
            release(entry)
        }
    }

    private suspend fun probeRtm(
        riderId: String,
        authority: TimeMappingPeerAuthority?,
    ): TrustedTimeMapping? {
        val sender = rtm ?: return null
        val waiter = CompletableDeferred<Pair<TimeEcho, CameraInstant>>()
        val entry = register(riderId, DeliveryRoute.INTERNET, waiter, authority) ?: return null
        return try {
            // A failed send is an ordinary missed sample.
            try {
                sender.send(riderId, entry.probe)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return null
            }
            val (echo, t1) = withTimeoutOrNull(config.echoTimeoutMs) { waiter.await() }
                ?: return null
            TimeMappingMath.sample(entry.probe, entry.t0, t1, echo)
        } finally {
            release(entry)
        }
    }

    /**
     * Accept an internet echo only for an outstanding probe to the same rider
     * whose signature verifies against the rider's issuer key and, when an
     * authority was bound to the probe, whose key matches that authority.
     */
    override suspend fun onEcho(echo: TimeEcho, route: DeliveryRoute, transportPeer: String) {
        // Arrival time is read first for the same reason as in the local probe.
        val t1 = time.now()
        if (route != DeliveryRoute.INTERNET || echo.cameraId != cameraId) return
        val entry = lock.withLock { outstanding[echo.nonce] } ?: return
        // A null waiter marks a local probe, whose echo comes back on the route itself, so a relay
        // echo with that nonce is ignored.
        if (entry.route != DeliveryRoute.INTERNET ||
            entry.riderId != echo.riderId ||
            entry.echo == null
        ) return
        if (expired(entry, t1)) {
            release(entry)
            return
        }
        // A missing key means no sample.
        val key = try {
            riderIssuerKey(echo.riderId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        // The rider's current key must equal the key admission bound when the probe was sent.
        if (entry.authority != null &&
            !Arrays.equals(key, entry.authority.issuerPublicKeyBase64.fromBase64())
        ) return
        if (!TimeEchoSignature.verify(echo, key)) return
        // Consuming before completing means only one echo per nonce completes the waiter.
        // Duplicates and replays fail here.
        if (!consume(echo.nonce, entry)) return
        entry.echo.complete(echo to t1)
    }

    fun outstandingCount(): Int = lock.withLock { outstanding.size }

    private fun register(
        riderId: String,
        route: DeliveryRoute,
        echo: CompletableDeferred<Pair<TimeEcho, CameraInstant>>?,
        authority: TimeMappingPeerAuthority?,
    ): Outstanding? {
        val t0 = time.now()
        val probe = TimeProbe(TimeProbe.newNonce(), cameraId, t0.bootId)
        val entry = Outstanding(probe, t0, riderId, route, echo, authority)
        return lock.withLock {
            // Expired entries are pruned first, so eviction only removes live probes when the map
            // is full of them.
            outstanding.values.removeAll { expired(it, t0) }
            // Bound memory by evicting the oldest entries.
            while (outstanding.size >= config.maxOutstanding) {
                // mutableMapOf keeps insertion order, so the first key is the oldest surviving
                // probe.
                outstanding.remove(outstanding.keys.first())
            }
            // Never let a colliding nonce replace another attempt's entry.
            if (outstanding.putIfAbsent(probe.nonce, entry) != null) null else entry
        }
    }

    private fun consume(nonce: String, entry: Outstanding): Boolean = lock.withLock {
        // Identity, not just nonce equality, ties the echo to this attempt's entry.
        if (outstanding[nonce] !== entry) false else { outstanding.remove(nonce); true }
    }

    private fun release(entry: Outstanding) = lock.withLock {
        if (outstanding[entry.probe.nonce] === entry) outstanding.remove(entry.probe.nonce)
    }

    // A change of boot or a backwards clock always expires an entry. The TTL is strict, so with
    // 10,000 ms an entry is still live at exactly 10,000 ms.
    private fun expired(entry: Outstanding, now: CameraInstant): Boolean =
        now.bootId != entry.t0.bootId ||
            now.elapsedMs < entry.t0.elapsedMs ||
            now.elapsedMs - entry.t0.elapsedMs > config.nonceTtlMs

    private class Outstanding(
        val probe: TimeProbe,
        val t0: CameraInstant,
        val riderId: String,
        val route: DeliveryRoute,
        val echo: CompletableDeferred<Pair<TimeEcho, CameraInstant>>?,
        val authority: TimeMappingPeerAuthority?,
    )
}
