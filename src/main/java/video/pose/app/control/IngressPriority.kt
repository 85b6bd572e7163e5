package video.pose.app.control

import java.util.concurrent.atomic.AtomicInteger

import video.pose.core.interval.CloseSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalCommandReply
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalIssuerProof

/**
 * Interactive-preemption seam: a router wrap that counts deliveries in flight, exposing
 * `pending` and `preempting`, plus the [mayStartCapture] check.
 *
 * Only deliveries the [preempts] predicate accepts count toward `preempting` and fire
 * [onRaise]/[onSettle]; every delivery counts toward `pending`. Counter-based, never a
 * single flag, so overlapping deliveries cannot clear each other's state.
 *
 * Counter discipline: the increments are not guarded by [onRaise], and hook crashes are
 * swallowed, so a hook crash cannot orphan a count.
 */
class IngressPriority(
    /** Fired when a preempting delivery starts. */
    private val onRaise: () -> Unit = {},
    /** Fired when a preempting delivery settles (or throws). */
    private val onSettle: () -> Unit = {},
    /**
     * Which deliveries count as preempting. A predicate crash falls back to true.
     * The default treats every delivery as preempting.
     */
    private val preempts: (IntervalIssuerProof) -> Boolean = { true },
) {
    // inFlight goes up first and down last, so preempting never reads true while pending reads
    // false.
    private val inFlight = AtomicInteger()
    private val preemptingInFlight = AtomicInteger()

    /** Any delivery in flight. */
    val pending: Boolean
        get() = inFlight.get() > 0

    /** A preempting delivery in flight. */
    val preempting: Boolean
        get() = preemptingInFlight.get() > 0

    /**
     * Router wrap for an ingress: forwards each delivery to [ingress], keeping the
     * in-flight counters and firing [onRaise]/[onSettle] around preempting deliveries.
     */
    fun wrap(ingress: IntervalCommandIngress): IntervalCommandIngress = object : IntervalCommandIngress {
        override suspend fun deliver(
            proof: IntervalIssuerProof,
            route: DeliveryRoute,
            peer: String,
        ): IntervalCommandReply {
            // Predicate outside every guard: a crash counts as preempting.
            val cmd = try { preempts(proof) } catch (_: Exception) { true }
            // Counted before the try, so the finally pairs every increment with exactly one
            // decrement, whether onRaise, deliver or a cancellation throws.
            inFlight.incrementAndGet()
            if (cmd) preemptingInFlight.incrementAndGet()
            try {
                // Only Exception is swallowed; an Error still propagates, but the finally below
                // keeps the counts paired.
                if (cmd) try { onRaise() } catch (_: Exception) {
                    /* must not orphan a count */
                }
                // The reply or exception from ingress passes through unchanged; only counters and
                // hooks are added.
                return ingress.deliver(proof, route, peer)
            } finally {
                // Decrements run before onSettle, so the hook already sees this delivery removed
                // from both counts.
                if (cmd) preemptingInFlight.decrementAndGet()
                inFlight.decrementAndGet()
                if (cmd) try { onSettle() } catch (_: Exception) {
                    /* must not orphan a count */
                }
            }
        }
    }

    companion object {
        /**
         * Whether the delivery may open a capture session. Refused (false) exactly when the
         * delivery's command decodes to EndInterval or CloseSession. An undecodable command
         * is admitted.
         */
        fun mayStartCapture(proof: IntervalIssuerProof): Boolean {
            val command = try {
                IntervalCommandWire.decode(proof.canonicalCommand)
            } catch (_: Exception) {
                return true
            }
            return command !is EndInterval && command !is CloseSession
        }
    }
}
