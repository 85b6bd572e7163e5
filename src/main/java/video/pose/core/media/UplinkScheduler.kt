package video.pose.core.media

/**
 * The scheduling contract. Producers call [awaitSend] before a LIVE/SYNC write and
 * [recordSent] after an accepted write; the coordinator calls [control] for its
 * control work and [onLivePublisherState] on every live-state change.
 */
public interface UplinkScheduler {

    /**
     * Suspends until [bytes] may be written for [cls], then returns a timestamp
     * to pass to [recordSent].
     */
    suspend fun awaitSend(cls: UplinkClass, bytes: Int): Long

    /** Current budget snapshot. */
    fun budget(): UplinkBudget

    /** Runs [block] as control work. */
    suspend fun <T> control(block: suspend () -> T): T

    /** Publisher state changed. */
    fun onLivePublisherState(state: LivePublisherState)

    /** A write of [bytes] for [cls] was accepted at [elapsedMs]. */
    fun recordSent(cls: UplinkClass, bytes: Long, elapsedMs: Long)
}
