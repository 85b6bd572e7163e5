package video.pose.app.control

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

// This file is one part of the ControlSync class. It holds the lane runner loop and the
// streak bookkeeping, and uses these members declared in the other parts:
//   internal suspend fun cadenceMs(lane: Lane, now: Conditions): Long
//   private class Aside
//   class Conditions
//   suspend fun once(work: suspend () -> LaneOutcome): LaneOutcome
class ControlSync(
    private val nowMs: () -> Long,
    /** Multiplicative jitter factor applied to the retry backoff. */
    private val jitter: () -> Double,
    /** Receives the runners' outcome log lines. */
    private val log: (String) -> Unit = {},
) {

    @Volatile
    internal var backendSafetyPending = false

    @Volatile
    private var pullChangedAtMs = 0L

    /**
     * A lane's own loop: owns its sleep and backoff. A message on [wake]
     * ends the sleep early so the loop re-evaluates.
     */
    inner class Runner(
        private val lane: Lane,
        private val initialMs: Long,
        private val maxMs: Long,
        private val jittered: Boolean,
        private val quantum: suspend () -> LaneOutcome,
        val wake: Channel<Unit>,
    ) {
        private var backoffMs = 0L
        @Volatile
        private var urgent = false
        private val kicked = AtomicBoolean(false)
        private val early = AtomicBoolean(false)
        private val immediate = AtomicBoolean(false)

        private fun nextBackoff(): Long {
            // Backoff starts at initialMs, then doubles up to maxMs; with initialMs 1000 and maxMs
            // 8000 it goes 1000, 2000, 4000, 8000, 8000.
            backoffMs = if (backoffMs == 0L) initialMs else minOf(backoffMs * 2, maxMs)
            // The jittered delay is floored at 1 ms so a small jitter factor never yields a zero
            // wait.
            return if (jittered) {
                (backoffMs * jitter()).toLong().coerceAtLeast(1L)
            } else backoffMs
        }

        suspend fun loop(conditions: () -> Conditions) {
            backoffMs = 0L
            var notBefore = nowMs()
            var dueAt = notBefore
            // Starting lastStart one initialMs in the past lets an early kick before the first run
            // take effect at once.
            var lastStart = notBefore - initialMs
            var lastLoggedOutcome: LaneOutcome? = null
            if (lane == Lane.PULL) pullChangedAtMs = notBefore
            while (true) {
                if (immediate.getAndSet(false)) notBefore = minOf(notBefore, nowMs())
                if (early.getAndSet(false)) {
                    // An early kick may shorten a pending sleep but never
                    // defers work.
                    urgent = true
                    if (notBefore > nowMs()) {
                        backoffMs = 0L
                        // The pulled-in time keeps runs at least initialMs apart; with lastStart
                        // 10000, initialMs 500, now 10200 and notBefore 14000 it becomes 10500.
                        notBefore = minOf(notBefore, maxOf(nowMs(), lastStart + initialMs))
                    }
                }
                // Only a kicked loop waits for notBefore; otherwise it sleeps until dueAt.
                val wait = (if (kicked.get()) notBefore else dueAt) - nowMs()
                if (wait > 0) {
                    val woke = withTimeoutOrNull(wait) { wake.receive() }
                    if (woke != null) continue // kick: re-evaluate, maybe sooner
                }
                kicked.set(false)
                // Drops one wake that arrived during the sleep so it cannot cut the next sleep
                // short.
                wake.tryReceive()
                lastStart = nowMs()
                val outcome = once(quantum)
                if (outcome != lastLoggedOutcome && outcome != LaneOutcome.Continue) {
                    log("lane=" + lane + " outcome=" + outcome)
                }
                val now = nowMs()
                when (outcome) {
                    LaneOutcome.Continue -> {
                        // More work is waiting: run again right after yielding.
                        notBefore = now
                        dueAt = now
                        urgent = false
                        yield()
                    }
                    LaneOutcome.Idle, is LaneOutcome.Attention -> {
                        // A good result resets the backoff so the next failure starts again from
                        // initialMs.
                        backoffMs = 0L
                        notBefore = now
                        urgent = false
                        dueAt = notBefore + cadenceMs(lane, currentConditions(conditions))
                    }
                    is LaneOutcome.Unanswered, is LaneOutcome.Failed -> {
                        val raw = (outcome as? LaneOutcome.Unanswered)?.retryInMs
                        // A retryInMs from the outcome is used as is (at least 1 ms) and leaves
                        // the backoff counter untouched.
                        val own = raw?.coerceAtLeast(1L) ?: nextBackoff()
                        val facts = currentConditions(conditions)
                        val inRecording = facts.recording
                        val ceiling = if (inRecording) {
                            // While recording, the pull lane retries within 15 s with the RTM link
                            // up and within 3 s without it.
                            if (facts.rtmConnected) 15000L else 3000L
                        } else {
                            null
                        }
                        val unsentStop =
                            lane == Lane.BACKEND && backendSafetyPending
                        val delay = when {
                            lane == Lane.PULL && ceiling != null -> minOf(own, ceiling)
                            // The backend lane retries at least every 5 s while a safety stop is
                            // still unsent.
                            unsentStop -> minOf(own, 5000L)
                            else -> own
                        }
                        notBefore = now + delay
                        dueAt = now + delay
                        urgent = false
                    }
                }
                lastLoggedOutcome = outcome
            }
        }

        private fun currentConditions(conditions: () -> Conditions): Conditions = try {
            conditions()
        } catch (error: Exception) {
            // An observation miss must not kill the loop; fall back to default
            // conditions and let normal backoff carry on.
            Conditions()
        }
    }

    private class Streak {
        var status = 0
        val asides = ArrayList<Aside>()
        fun reset() {
            asides.clear()
        }

        /**
         * Records [aside] under [next]; a change of status starts a new streak.
         * From 3 asides of the same status on, every aside's wake-up moves back
         * by its backoff, which then doubles up to 30 s.
         */
        fun met(next: Int, aside: Aside): Boolean {
            if (next != status) asides.clear()
            status = next
            asides.add(aside)
            if (asides.size < 3) return false
            for (row in asides) {
                // Each call past the threshold moves every aside again; a 16000 ms backoff adds
                // 16000 and then caps at 30000.
                row.notBefore += row.backoffMs
                row.backoffMs = minOf(row.backoffMs * 2, 30000L)
            }
            return true
        }
    }
}
