package video.pose.app.lab.clock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs a clock lab command: logs its parameters, executes each leg in turn
 * under the [watchdog]'s limit, and ends with a single `run_end` record
 * (or a `refused` record when [guard] reports busy).
 *
 * When the limit elapses the watchdog calls [onLimit], which marks the run as
 * timed out, releases the current leg's rig and invokes the caller's cleanup.
 * If the run has still not ended [GRACE_MS] later, [onGrace] ends it as
 * "timeout".
 */
class ClockLabRunner(
    private val guard: ClockLabGuard,
    private val sink: ClockLabSink,
    private val watchdog: ClockLabWatchdog,
    private val elapsedMs: () -> Long,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val ledger: ResourceLedger = ResourceLedger(),
) {
    @Volatile
    private var startedMs = 0L
    // Shared with the watchdog's callbacks, hence atomic. None is reset, so one runner serves one
    // run.
    private val cancelled = AtomicReference<String?>(null)
    private val limitReached = AtomicBoolean(false)
    private val ended = AtomicBoolean(false)
    private val current = AtomicReference<ClockLabRig?>(null)

    @Volatile
    private var cleanup: () -> Unit = {}

    /** Whether the run has ended or been refused. */
    val finished: Boolean get() = ended.get()

    /**
     * Flag the running run as stopped. Takes effect at the current leg's next
     * tick or at the next leg's start, whichever comes first.
     */
    fun cancel(reason: String = "cancelled") {
        // The first reason wins; later calls are ignored.
        cancelled.compareAndSet(null, reason)
    }

    /**
     * Run [legs] after logging [params] and [describe] in `run_start`, stopping
     * at the first leg that does not finish `ok`. [cleanup] runs once the legs
     * are done, also when one throws. Returns the run's final status.
     */
    fun run(params: ClockLabParams, legs: List<ClockLabLeg>, describe: Map<String, Any?> = emptyMap(), cleanup: () -> Unit = {}): String {
        // A refused run emits no `run_start` and arms no watchdog.
        guard.busy()?.let { return refuse(params, it) }
        this.cleanup = cleanup
        startedMs = elapsedMs()
        sink.emit(
            ClockLabRecord(
                "run_start",
                buildMap {
                    put("cmd", params.command.wire)
                    put("durationS", params.durationS)
                    put("legs", legs.map { it.name })
                    put("limitMs", params.limitMs)
                    put("preview", params.preview)
                    put("probeMs", params.probeMs)
                    putAll(describe)
                },
            ),
        )

        val disarm = watchdog.arm(params.limitMs, GRACE_MS, ::onLimit, ::onGrace)
        var status = "ok"
        var reason: String? = null
        try {
            for (leg in legs) {
                // For example, durationS 30 gives each leg 30000 ms.
                val outcome = runLeg(leg, params.durationS * 1000L)
                if (outcome.first != "ok") {
                    status = outcome.first
                    reason = outcome.second
                    break
                }
            }
        } finally {
            disarm()
            // Cleanup may also have run from onLimit. Its failures are swallowed so the run still
            // ends.
            runCatching { cleanup() }
        }
        // A reached limit overrides every leg status, `ok` and `failed` included.
        if (limitReached.get()) {
            status = "timeout"
            reason = "limit of ${params.limitMs} ms reached"
        }
        return end(status, reason)
    }

    /** Record a run refused for [reason] and mark it ended. */
    fun refuse(params: ClockLabParams, reason: String): String {
        sink.emit(ClockLabRecord("refused", "cmd" to params.command.wire, "reason" to reason))
        ended.set(true)
        return "refused"
    }

    /**
     * Run one leg: build its rig, start it, drive ticks until [durationMs]
     * elapses, [cancel] is called, or the limit is reached, stop it, and
     * release the rig whatever the outcome. Returns the leg's status and the
     * reason for any outcome but a clean finish.
     */
    private fun runLeg(leg: ClockLabLeg, durationMs: Long): Pair<String, String?> {
        fun stopReason(): Pair<String, String>? = when {
            limitReached.get() -> "timeout" to "limit reached"
            // Once set, cancelled never returns to null, so the second read is non-null.
            cancelled.get() != null -> "cancelled" to cancelled.get()!!
            else -> guard.busy()?.let { "aborted" to it }
        }

        // Checked before building the rig, so a stopped run acquires nothing.
        stopReason()?.let { return it }

        val rig = try {
            leg.rig(ledger)
        } catch (t: Throwable) {
            val message = t.message ?: t.javaClass.simpleName
            sink.emit(ClockLabRecord("leg_end", "leg" to leg.name, "status" to "failed", "reason" to "rig: $message"))
            return "failed" to "${leg.name}: rig: $message"
        }
        current.set(rig)

        var outcome = "ok" to (null as String?)
        val legStart = elapsedMs()
        try {
            // Checked again after building, since the limit or a cancel may arrive meanwhile; the
            // rig is still released below.
            stopReason()?.let { throw Stopped(it) }
            sink.emit(ClockLabRecord("leg_start", "leg" to leg.name, "atMs" to (legStart - startedMs)))
            rig.start()
            val begin = elapsedMs()
            while (true) {
                stopReason()?.let { throw Stopped(it) }
                val held = elapsedMs() - begin
                if (held >= durationMs) break
                rig.tick(held)
                // Never sleeps past the leg's end: with durationMs 1000 and held 980 it sleeps 20,
                // not 50.
                sleep(minOf(TICK_MS, durationMs - held))
            }
            rig.stop()
            // Only a limit reached during stop overrides a finished leg; a cancel or busy guard
            // arriving then leaves it `ok`.
            stopReason()?.takeIf { it.first == "timeout" }?.let { throw Stopped(it) }
        } catch (stopped: Stopped) {
            outcome = stopped.why
        } catch (t: Throwable) {
            // Any failure after the limit is reported as a timeout, not as a leg failure.
            val status = if (limitReached.get()) "timeout" else "failed"
            outcome = status to "${leg.name}: ${t.message ?: t.javaClass.simpleName}"
        } finally {
            // onLimit may already have released this rig, so release can run twice for one rig.
            runCatching { rig.release() }
            // Cleared only if it still holds this rig.
            current.compareAndSet(rig, null)
        }
        // After the grace check has ended the run, no leg records are emitted, so `run_end` stays
        // the last record.
        if (!ended.get()) {
            runCatching { rig.report(sink, outcome.first) }
            sink.emit(ClockLabRecord("leg_end", "leg" to leg.name, "status" to outcome.first, "reason" to outcome.second, "tookMs" to (elapsedMs() - legStart)))
        }
        return outcome
    }

    /** Watchdog: the limit elapsed while this run was active. */
    internal fun onLimit() {
        if (ended.get()) return
        limitReached.set(true)
        current.get()?.let { runCatching { it.release() } }
        runCatching { cleanup() }
    }

    /** Watchdog grace check: the run has not returned. Ends the run at most once. */
    internal fun onGrace() {
        end("timeout", "limit reached and the run's thread did not return")
    }

    /**
     * Emit the terminal `run_end` exactly once. A resource left held turns an
     * `ok` into `failed`.
     */
    private fun end(status: String, reason: String?): String {
        // Only the first caller emits `run_end`. If the grace check already ended the run, a late
        // return from run reports "timeout" here.
        if (!ended.compareAndSet(false, true)) return "timeout"
        val check = ledger.check()
        sink.emit(check)
        // A missing or non-boolean `ok` counts as a leak.
        val leaked = check.fields["ok"] != true
        val final = if (leaked && status == "ok") "failed" else status
        sink.emit(
            ClockLabRecord(
                "run_end",
                "status" to final,
                "reason" to (reason ?: if (leaked) "resources still held" else null),
                "resourcesReleased" to !leaked,
                "tookMs" to (elapsedMs() - startedMs),
            ),
        )
        return final
    }

    private class Stopped(val why: Pair<String, String>) : RuntimeException()

    companion object {
        const val TICK_MS = 50L
        const val GRACE_MS = 3_000L
    }
}
