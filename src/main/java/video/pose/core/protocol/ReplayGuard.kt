package video.pose.core.protocol

/**
 * Decides whether an incoming envelope should be accepted, given the last accepted seq
 * from the peer. Combines two checks:
 *
 *  - sequence number must be strictly greater than the last accepted one;
 *  - the messageId must not be among the recently seen ids.
 */
class ReplayGuard(private val recentIdCapacity: Int = 512) {

    sealed interface Verdict {
        data object Accept : Verdict
        data class StaleSeq(val seq: Long, val lastAccepted: Long) : Verdict
        data object DuplicateMessage : Verdict
    }

    private var lastSeq: Long = 0
    private val recentIds = LinkedHashSet<String>()

    fun check(envelope: Envelope): Verdict {
        // Checked before seq, so a resent message reports DuplicateMessage even when its seq is
        // also old.
        if (envelope.messageId in recentIds) return Verdict.DuplicateMessage
        // lastSeq starts at 0, so seq 0 or below is always stale.
        if (envelope.seq <= lastSeq) return Verdict.StaleSeq(envelope.seq, lastSeq)
        lastSeq = envelope.seq
        recentIds += envelope.messageId
        // Cap the id set so it doesn't grow without bound across a long session.
        while (recentIds.size > recentIdCapacity) {
            // Insertion order makes first() the oldest id.
            recentIds.remove(recentIds.first())
        }
        return Verdict.Accept
    }

    /** Clears the seen state. */
    fun reset() {
        lastSeq = 0
        recentIds.clear()
    }
}
