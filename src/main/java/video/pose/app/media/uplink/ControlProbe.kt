/*
 * Runs a timed series of control-plane HTTP fetches through the uplink scheduler's control path
 * and records timing for each one. run() resets the shared fields and loops, calling one() per
 * request; one() snapshots scheduler stats before and after the fetch to derive queueing delay,
 * yield and live-state flags, then appends a Call to the locked list. summary() may be called at
 * any time, even from another thread during a run, and builds percentile statistics from the
 * volatile fields and a copy of the list. httpsGet is a ready-made fetch that turns IO and runtime
 * exceptions into a FetchResult.
 */
package video.pose.app.media.uplink

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import video.pose.core.media.DefaultUplinkScheduler
import video.pose.core.media.LivePublisherState

/**
 * Repeatedly fetches a control-plane URL through the uplink scheduler for a fixed
 * duration and records per-call timing, status and live-state diagnostics.
 */
class ControlProbe(
    private val scheduler: DefaultUplinkScheduler,
    private val fetch: suspend (urlText: String, nowMs: () -> Long) -> FetchResult,
    private val nowMs: () -> Long,
    private val diagnostics: (kind: String, payload: Map<String, Any?>?) -> Unit,
) {
    /**
     * Timestamps here are absolute nowMs values; status and firstByteAtMs stay null when the
     * request failed before a response code was read.
     */
    data class FetchResult(
        val status: Int?,
        val firstByteAtMs: Long?,
        val endAtMs: Long,
        val bytes: Long,
        val error: String?,
    )

    /**
     * issuedAtMs is relative to the run start, while queuedMs, firstByteMs and totalMs are
     * relative to this call's issue time.
     */
    data class Call(
        val seq: Int,
        val issuedAtMs: Long,
        val queuedMs: Long,
        val firstByteMs: Long?,
        val totalMs: Long,
        val status: Int?,
        val bytes: Long,
        val error: String?,
        val yieldOccurred: Boolean,
        val liveState: String,
        val syncPaused: Boolean,
        val duringLive: Boolean,
    ) {
        /**
         * A null status is outside the range, so failed fetches count as not ok and land in the
         * summary's errors count.
         */
        val ok: Boolean get() = status in 200..299

        fun toMap(): Map<String, Any?> = linkedMapOf(
            "seq" to seq,
            "issuedAtMs" to issuedAtMs,
            "queuedMs" to queuedMs,
            "firstByteMs" to firstByteMs,
            "totalMs" to totalMs,
            "status" to status,
            "ok" to ok,
            "bytes" to bytes,
            "error" to error,
            "yield" to yieldOccurred,
            "liveState" to liveState,
            "syncPaused" to syncPaused,
            "duringLive" to duringLive,
        )
    }

    /**
     * Guarded by locking on the list itself, since summary() can copy it while run() appends.
     */
    private val calls = mutableListOf<Call>()
    /**
     * Takes the values IDLE, RUNNING, DONE, CANCELLED and FAILED.
     */
    @Volatile private var state: String = "IDLE"
    @Volatile private var label: String? = null
    @Volatile private var plannedDurationMs: Long? = null
    @Volatile private var intervalMs: Long? = null
    @Volatile private var startedAtMs: Long? = null
    @Volatile private var endedAtMs: Long? = null

    val running: Boolean get() = state == "RUNNING"

    suspend fun run(url: String, durationMs: Long, intervalMs: Long): Map<String, Any?> {
        if (running) error("control_probe already running")
        // Clearing first means summary() reports only the current run's calls.
        synchronized(calls) { calls.clear() }
        state = "RUNNING"
        label = ControlProbeTargets.describe(url)
        plannedDurationMs = durationMs
        this.intervalMs = intervalMs
        val started = nowMs()
        startedAtMs = started
        endedAtMs = null
        try {
            diagnostics("control_probe_start", mapOf("url" to label, "durationMs" to durationMs, "intervalMs" to intervalMs))
            var seq = 0
            var nextMs = nowMs()
            // With durationMs 1000, intervalMs 300 and fast fetches, calls issue at 0, 300, 600
            // and 900; after the fourth, nextMs becomes 1200 and the loop breaks. If a fetch
            // outlasts the interval, delayMs is not positive and the next call issues at once.
            while (nextMs - started < durationMs) {
                seq++
                val issued = nextMs
                one(seq, url, issued)
                nextMs = issued + intervalMs
                if (nextMs - started >= durationMs) break
                val delayMs = nextMs - nowMs()
                if (delayMs > 0) delay(delayMs)
                // Resampling the clock here means delay overshoot shifts later calls instead of
                // being made up.
                nextMs = nowMs()
            }
            state = "DONE"
        } catch (e: CancellationException) {
            state = "CANCELLED"
            throw e
        } catch (e: Throwable) {
            state = "FAILED"
            throw e
        } finally {
            // The finally block emits the end event on every exit path, while the return below is
            // reached only on normal completion.
            endedAtMs = nowMs()
            diagnostics("control_probe_end", summary())
        }
        return summary()
    }

    private suspend fun one(seq: Int, urlText: String, issued: Long) {
        val beforeStats = scheduler.stats()
        var ioStartedAt = issued
        val result = scheduler.control {
            // Set inside the scheduler block, so ioStartedAt minus issued measures time spent
            // waiting in the scheduler before the fetch began.
            ioStartedAt = nowMs()
            fetch(urlText, nowMs)
        }
        val afterStats = scheduler.stats()
        // A call counts as during-live if the publisher was LIVE or BACKPRESSURE either before or
        // after it.
        val duringLive = beforeStats.budget.liveState.isLiveActive() || afterStats.budget.liveState.isLiveActive()
        // yieldOccurred is true when the scheduler's controlYields counter grew across this call.
        val call = Call(
            seq = seq,
            issuedAtMs = issued - (startedAtMs ?: issued),
            queuedMs = ioStartedAt - issued,
            firstByteMs = result.firstByteAtMs?.let { it - issued },
            totalMs = result.endAtMs - issued,
            status = result.status,
            bytes = result.bytes,
            error = result.error,
            yieldOccurred = afterStats.controlYields > beforeStats.controlYields,
            liveState = afterStats.budget.liveState.name,
            syncPaused = afterStats.budget.syncPaused,
            duringLive = duringLive,
        )
        synchronized(calls) { calls.add(call) }
        diagnostics("control_probe_call", call.toMap())
    }

    fun summary(): Map<String, Any?> {
        // The copy is taken under the lock so the statistics below run without holding it.
        val snapshot = synchronized(calls) { calls.toList() }
        val startedAt = startedAtMs
        val now = nowMs()
        val totalValues = snapshot.map { it.totalMs }
        val firstByteValues = snapshot.mapNotNull { it.firstByteMs }
        val finalizedAt = endedAtMs ?: now
        // Null until a run has started; during a run it measures up to the current time.
        val elapsedMs = startedAt?.let { (endedAtMs ?: now) - it }
        return linkedMapOf(
            "state" to state,
            "url" to label,
            "durationMs" to plannedDurationMs,
            "intervalMs" to intervalMs,
            "elapsedMs" to elapsedMs,
            "count" to snapshot.size,
            "ok" to snapshot.count { it.ok },
            "errors" to snapshot.count { !it.ok },
            "yields" to snapshot.count { it.yieldOccurred },
            "totalMs" to stats(totalValues),
            "firstByteMs" to stats(firstByteValues),
            "countLast1s" to completedWithin(startedAt, snapshot, finalizedAt, 1_000L),
            "countLast5s" to completedWithin(startedAt, snapshot, finalizedAt, 5_000L),
            "duringLive" to stats(snapshot.filter { it.duringLive }.map { it.totalMs }),
            "last" to snapshot.lastOrNull()?.toMap(),
        )
    }

    /**
     * Completion time is rebuilt as start plus issuedAtMs plus totalMs: with start 10000,
     * issuedAtMs 2000 and totalMs 150 it is 12150, which counts for a 1000 ms window ending at
     * 12500 because 12150 > 11500.
     */
    private fun completedWithin(startedAt: Long?, snapshot: List<Call>, nowMs: Long, windowMs: Long): Int {
        if (startedAt == null) return 0
        return snapshot.count { startedAt + it.issuedAtMs + it.totalMs > nowMs - windowMs }
    }

    private fun LivePublisherState.isLiveActive(): Boolean =
        this == LivePublisherState.LIVE || this == LivePublisherState.BACKPRESSURE

    companion object {
        val DURATION_RANGE_MS: LongRange = 1_000L..600_000L
        val INTERVAL_RANGE_MS: LongRange = 100L..60_000L

        suspend fun httpsGet(url: String, nowMs: () -> Long): FetchResult = withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // require throws IllegalArgumentException, which the RuntimeException branch
                // catches, so a non-HTTPS URL yields an error result rather than throwing.
                require(connection is HttpsURLConnection) { "not https" }
                // With redirects off, a 3xx response is recorded as its own status instead of
                // being followed.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Accept", "application/json")
                // Reading responseCode waits for the response headers, so firstByteAt marks their
                // arrival.
                val status = connection.responseCode
                val firstByteAt = nowMs()
                // Non-2xx bodies come from errorStream, which can be null, giving a byte count of
                // 0.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val bytes = stream?.use { input -> input.readBytes().size.toLong() } ?: 0L
                FetchResult(status, firstByteAt, nowMs(), bytes, null)
            } catch (e: IOException) {
                // The exception text goes through scrub before it is recorded.
                FetchResult(null, null, nowMs(), 0, ControlProbeTargets.scrub(e.javaClass.simpleName + ": " + e.message))
            } catch (e: RuntimeException) {
                FetchResult(null, null, nowMs(), 0, ControlProbeTargets.scrub(e.javaClass.simpleName + ": " + e.message))
            }
        }

        fun stats(values: List<Long>): Map<String, Any?> {
            val sorted = values.sorted()
            return linkedMapOf(
                "n" to sorted.size,
                "p50" to percentile(sorted, 50),
                "p90" to percentile(sorted, 90),
                "p95" to percentile(sorted, 95),
                "max" to sorted.lastOrNull(),
            )
        }

        private fun percentile(sorted: List<Long>, percentile: Int): Long? {
            if (sorted.isEmpty()) return null
            // Nearest rank: with 10 values, p90 gives ceil(9.0) - 1 = 8, the ninth smallest, and
            // p95 gives ceil(9.5) - 1 = 9, the largest.
            val rank = ((percentile / 100.0) * sorted.size).let { kotlin.math.ceil(it).toInt() - 1 }
            return sorted[rank.coerceIn(0, sorted.lastIndex)]
        }
    }
}
