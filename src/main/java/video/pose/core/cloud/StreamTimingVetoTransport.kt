package video.pose.core.cloud

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Delivers the store's unacknowledged stream vetoes through [deliver] while uploads are [ready] and
 * the [network] is up: one pass pages through the store, and the next pass waits for a [kick] or a
 * backoff ([StreamTimingVetoConfig]): retry for a retryable answer, credential for a blocked one,
 * slow while refused or wrong-camera vetoes stay owed.
 */
class StreamTimingVetoTransport(
    private val store: StreamTimingVetoStore,
    private val deliver: suspend (StreamTimingVeto) -> StreamTimingVetoOutcome,
    private val ready: Flow<Boolean>,
    private val network: Flow<Boolean>,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
    private val config: StreamTimingVetoConfig = StreamTimingVetoConfig(),
) {
    private val _status = MutableStateFlow<StreamTimingVetoStatus?>(null)
    val status: StateFlow<StreamTimingVetoStatus?> = _status

    private val kicks = Channel<Unit>(Channel.CONFLATED)
    private val passes = Mutex()
    private var job: Job? = null
    private var sequence = 0L
    private var retryMs = 0L
    private var slowMs = 0L
    private var credentialMs = 0L

    /** Starts the delivery loop once; later calls do nothing. */
    @Synchronized
    fun start() {
        if (job != null) return
        job = scope.launch {
            combine(ready, network) { r, n -> r to n }.distinctUntilChanged().collectLatest { (r, n) ->
                if (!r || !n) {
                    passes.withLock { publish(if (!r) "waiting_access" else "waiting_network", null, null, null) }
                    return@collectLatest
                }
                while (true) {
                    val waitMs = pass(Long.MAX_VALUE)
                    if (waitMs == null) kicks.receive() else withTimeoutOrNull(waitMs) { kicks.receive() }
                }
            }
        }
    }

    /** Wakes the loop after [streamId]'s timing was invalidated, so its veto goes out now. */
    fun kick(streamId: String) {
        log("stream veto kick stream=$streamId")
        kicks.trySend(Unit)
    }

    /** Runs one pass bounded by [budgetMs], as a worker does when the loop may not be running. */
    suspend fun slice(budgetMs: Long): StreamTimingVetoStatus? {
        pass(nowMs() + budgetMs)
        return _status.value
    }

    /**
     * One pass over the owed vetoes, stopping at [deadlineMs]. Answers how long to wait before
     * the next pass, or null when nothing is owed.
     */
    private suspend fun pass(deadlineMs: Long): Long? = passes.withLock {
        var after = ""
        var scanned = 0
        var owed = 0
        var wrong = 0
        var refused = 0
        var streak = 0
        var retrying: String? = null
        var blocked: String? = null
        publish("delivering", null, null, null)
        scan@ while (scanned < config.maxScan) {
            val page = try {
                store.unacknowledged(after, config.page)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                retrying = "error:${e::class.simpleName}"; break@scan
            }
            for (veto in page) {
                scanned++
                after = veto.streamId
                val outcome = try {
                    withTimeoutOrNull(config.attemptTimeoutMs) { deliver(veto) }
                        ?: StreamTimingVetoOutcome.RetryLater("timeout")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    StreamTimingVetoOutcome.LocalFailure("error:${e::class.simpleName}")
                }
                if (outcome !is StreamTimingVetoOutcome.Refused) streak = 0
                when (outcome) {
                    StreamTimingVetoOutcome.Acknowledged -> Unit
                    StreamTimingVetoOutcome.WrongCamera -> { wrong++; owed++ }
                    is StreamTimingVetoOutcome.Refused -> {
                        refused++; owed++
                        // A run of refusals means the backend refuses them all: stop and wait slowly.
                        if (++streak >= config.refuseStreak) break@scan
                    }
                    is StreamTimingVetoOutcome.Blocked -> { blocked = outcome.code; owed++; break@scan }
                    is StreamTimingVetoOutcome.RetryLater -> { retrying = outcome.code; owed++; break@scan }
                    is StreamTimingVetoOutcome.LocalFailure -> { retrying = outcome.code; owed++; break@scan }
                }
                if (nowMs() >= deadlineMs) {
                    retrying = "deadline"; break@scan
                }
            }
            if (page.size < config.page) break
        }
        val wait = when {
            blocked != null -> step(credentialMs, config.credentialFirstMs, config.credentialMaxMs).also { credentialMs = it }
            retrying != null -> step(retryMs, config.retryFirstMs, config.retryMaxMs).also { retryMs = it }
            owed > 0 -> step(slowMs, config.slowFirstMs, config.slowMaxMs).also { slowMs = it }
            scanned >= config.maxScan -> 0L
            else -> null
        }
        if (blocked == null) credentialMs = 0L
        if (retrying == null) retryMs = 0L
        if (owed == 0) slowMs = 0L
        val phase = when {
            blocked != null -> "blocked"
            retrying != null -> "retrying"
            owed > 0 -> "owed"
            else -> "idle"
        }
        publish(phase, blocked, retrying, Triple(owed, wrong, refused))
        log("stream vetoes ${_status.value?.line}")
        wait
    }

    private fun step(current: Long, first: Long, max: Long): Long =
        if (current == 0L) first else minOf(max, current * 2)

    private suspend fun publish(phase: String, reason: String?, retrying: String?, counts: Triple<Int, Int, Int>?) {
        val last = _status.value
        _status.value = StreamTimingVetoStatus(
            phase = phase,
            reason = reason,
            owed = counts?.first ?: last?.owed ?: 0,
            acknowledged = try { store.acknowledgedCount() } catch (e: CancellationException) { throw e } catch (_: Exception) { last?.acknowledged ?: 0L },
            wrongCamera = counts?.second ?: last?.wrongCamera ?: 0,
            refused = counts?.third ?: last?.refused ?: 0,
            retrying = retrying,
            sequence = ++sequence,
        )
    }
}
