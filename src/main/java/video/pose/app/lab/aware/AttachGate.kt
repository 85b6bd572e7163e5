package video.pose.app.lab.aware

/**
 * Serializes and bounds attach attempts: at most one attempt is pending at a
 * time, at most `maxConsecutiveFailures` failed attempts per command, with a
 * spacing after each failure.
 *
 * The clock is injected, so the gate advances time deterministically in
 * tests: a timed-out attach frees acquisition for the next command only
 * after an explicit, measurable abandonment — never silently.
 *
 * ## Step outcomes
 *
 * - granted + successful attach → [succeeded] (resets the failure budget)
 * - granted + failed attach → [failed]; no callback in time → [timedOut]
 * - refused before acquisition → [tryBegin] (reason says why; counts
 *   [refusals], never [failures])
 * - a callback arriving after its ticket already settled → absorbed
 *   ([lateCallback] ignores it) so a stale success from a superseded step can
 *   neither double-count nor release a live ticket.
 */
class AttachGate(
    private val nowMs: () -> Long,
    /** Spacing after every failed attach before another may be granted. */
    val minFailedSpacingMs: Long = 10_000L,
    /** Consecutive failures allowed before the whole command must clear. */
    val maxConsecutiveFailures: Int = 3,
    /** After this long a timed-out attach is abandoned once. */
    val abandonAfterMs: Long = 60_000L,
) {
    companion object {
        const val REASON_PENDING = "attach-pending"
        const val REASON_EXHAUSTED = "attach-budget-exhausted"
        const val REASON_COOLDOWN = "attach-cooldown"
    }

    /** A granted attachment; only this handle may settle its outcome. */
    class Ticket internal constructor(val id: Long, val startedAtMs: Long) {
        internal var settled = false
        internal var failed = false
    }

    sealed interface Decision {
        data class Granted(val ticket: Ticket) : Decision
        data class Refused(val reason: String, val retryInMs: Long) : Decision
    }

    var attempts = 0L
        private set
    var failures = 0L
        private set
    var refusals = 0L
        private set
    var abandoned = 0L
        private set
    private var consecutiveFailures = 0
    private var lastFailureAtMs: Long? = null
    private var pending: Ticket? = null
    private var nextId = 1L

    val isPending: Boolean
        get() = synchronized(this) { pendingNow() != null }

    private fun pendingNow(): Ticket? {
        val ticket = pending ?: return null
        // An attach whose callbacks never landed would hold the grant
        // forever. Once a timed-out ticket is older than the abandon delay,
        // it is released EXPLICITLY: exactly one abandonment is recorded, and
        // any callback arriving later is a recognized late-callback —
        // absorbed by [settle], never a silent leak or a double-free.
        if (ticket.failed && nowMs() - ticket.startedAtMs >= abandonAfterMs) {
            // Abandonment happens when the ticket is read, so isPending and snapshot can also
            // release the grant and count it.
            pending = null
            abandoned += 1
            return null
        }
        return ticket
    }

    /** Decides before the substrate is called; a granted attempt is pending. */
    fun tryBegin(): Decision = synchronized(this) {
        val now = nowMs()
        pendingNow()?.let {
            // A failed ticket's retry is the time until it is abandoned: started at 1000 and now
            // 31000 with the 60000 default gives 30000. A live attach has no known end, so it
            // reports 0.
            val retry = if (it.failed) {
                (it.startedAtMs + abandonAfterMs - now).coerceAtLeast(0)
            } else {
                0L
            }
            return@synchronized refuse(REASON_PENDING, retry)
        }
        // Waiting does not clear this budget; only newCommand or a success does, so retryInMs is
        // 0.
        if (consecutiveFailures >= maxConsecutiveFailures) {
            return@synchronized refuse(REASON_EXHAUSTED, 0L)
        }
        lastFailureAtMs?.let {
            // A failure recorded at 5000 with 10000 spacing, checked at 12000, leaves 3000 ms.
            val remaining = it + minFailedSpacingMs - now
            if (remaining > 0) return@synchronized refuse(REASON_COOLDOWN, remaining)
        }
        attempts += 1
        Ticket(nextId++, now).also { pending = it }.let { Decision.Granted(it) }
    }

    private fun refuse(reason: String, retry: Long) =
        Decision.Refused(reason, retry).also { refusals += 1 }

    /** Milliseconds until a post-failure spacing elapses (0 when free). */
    fun cooldownRemainingMs(): Long = synchronized(this) {
        lastFailureAtMs?.let { (it + minFailedSpacingMs - nowMs()).coerceAtLeast(0) } ?: 0L
    }

    /** Settles a granted ticket: a successful attach resets the budget. */
    fun succeeded(ticket: Ticket) = synchronized(this) {
        if (settle(ticket)) {
            // A success also clears the post-failure spacing, not just the consecutive count.
            consecutiveFailures = 0
            lastFailureAtMs = null
        }
    }

    /** Settles a granted ticket whose attachment failed. */
    fun failed(ticket: Ticket) = synchronized(this) { if (settle(ticket)) recordFailure() }

    /**
     * No callback arrived within the attach timeout: this attempt is
     * a failure. The ticket stays pending as a marker — releasing the
     * gate for another grant is [abandonAfterMs]'s explicit decision.
     */
    fun timedOut(ticket: Ticket) = synchronized(this) {
        // A ticket already settled or already timed out is ignored, so repeated timeouts count one
        // failure.
        if (!ticket.settled && !ticket.failed) {
            ticket.failed = true
            recordFailure()
        }
    }

    /**
     * A callback arrived for a ticket that may already have settled — e.g. a
     * success firing after the gate abandoned its timed-out ticket. Counters
     * must never double-count it.
     */
    fun lateCallback(ticket: Ticket) {
        // The settle result is discarded, so no counter changes here.
        synchronized(this) { settle(ticket) }
    }

    /** A new command earns a fresh attach budget. */
    fun newCommand() = synchronized(this) { consecutiveFailures = 0 }

    fun snapshot(): Map<String, Any> = synchronized(this) {
        mapOf(
            "attach_pending" to (pendingNow() != null),
            "attach_attempts" to attempts,
            "attach_failures" to failures,
            "attach_refusals" to refusals,
            "attach_abandoned" to abandoned,
            "attach_consecutive_failures" to consecutiveFailures,
        )
    }

    /**
     * Marks the ticket settled; true when this was its first settlement and
     * it had not already timed out.
     */
    private fun settle(ticket: Ticket): Boolean {
        if (ticket.settled) return false
        ticket.settled = true
        // The identity check keeps a stale ticket from releasing a newer grant.
        if (pending === ticket) pending = null
        // A timed-out ticket returns false, so its late success neither resets the budget nor
        // counts twice.
        return !ticket.failed
    }

    private fun recordFailure() {
        failures += 1
        consecutiveFailures += 1
        // Spacing runs from when the failure is recorded, which for a timeout is the timeout time,
        // not the attach start.
        lastFailureAtMs = nowMs()
    }
}
