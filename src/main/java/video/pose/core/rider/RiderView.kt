/*
 * Holds one immutable snapshot of rider state: session, peers, transfers, plan queue, replay
 * marks, a beacon frame, stop-delivery bookkeeping and media-sync flags. A ByteArray's own equals
 * and hashCode use identity, so both are overridden to compare and hash the frame by bytes, and
 * each method covers the same thirteen fields.
 */
package video.pose.core.rider

import video.pose.core.model.ReplayMark
import video.pose.core.model.SnowSession
import video.pose.core.sync.ScoredItem

/**
 * Every parameter has a default, so RiderView() yields an empty snapshot with no session, no frame
 * and zero pending stop deliveries.
 */
data class RiderView(
    val session: SnowSession? = null,
    val peers: Map<String, PeerView> = emptyMap(),
    val activeTransfers: List<TransferProgress> = emptyList(),
    val lastPlanQueue: List<ScoredItem> = emptyList(),
    val pendingMarks: List<ReplayMark> = emptyList(),
    val beaconFrame: ByteArray? = null,
    val pendingStopDeliveries: Int = 0,
    val pendingStopTargets: Set<String> = emptySet(),
    val pendingStopSince: Map<String, Long> = emptyMap(),
    val runStartsAt: Long? = null,
    val mediaSyncStalled: Boolean = false,
    val mediaNextPollMs: Long? = null,
    val mediaWorkPending: Boolean = false,
) {
    /** Compares [beaconFrame] by content; a null frame equals only another null frame. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RiderView) return false
        // All non-array fields are compared structurally first; any mismatch returns before the
        // frame bytes are examined.
        if (session != other.session ||
            peers != other.peers ||
            activeTransfers != other.activeTransfers ||
            lastPlanQueue != other.lastPlanQueue ||
            pendingMarks != other.pendingMarks ||
            pendingStopDeliveries != other.pendingStopDeliveries ||
            pendingStopTargets != other.pendingStopTargets ||
            pendingStopSince != other.pendingStopSince ||
            runStartsAt != other.runStartsAt ||
            mediaSyncStalled != other.mediaSyncStalled ||
            mediaNextPollMs != other.mediaNextPollMs ||
            mediaWorkPending != other.mediaWorkPending
        ) {
            return false
        }
        val frame = beaconFrame
        // contentEquals checks length and each byte, and yields false when only the other frame is
        // null.
        return if (frame != null) {
            frame.contentEquals(other.beaconFrame)
        } else {
            other.beaconFrame == null
        }
    }

    override fun hashCode(): Int {
        // Fields are folded in with the multiply-by-31 pattern; a null session seeds 0, giving
        // peers.hashCode() next, and Int overflow just wraps.
        var result = session?.hashCode() ?: 0
        result = result * 31 + peers.hashCode()
        result = result * 31 + activeTransfers.hashCode()
        result = result * 31 + lastPlanQueue.hashCode()
        result = result * 31 + pendingMarks.hashCode()
        result = result * 31 + pendingStopDeliveries
        result = result * 31 + pendingStopTargets.hashCode()
        result = result * 31 + pendingStopSince.hashCode()
        result = result * 31 + (runStartsAt?.hashCode() ?: 0)
        result = result * 31 + mediaSyncStalled.hashCode()
        result = result * 31 + (mediaNextPollMs?.hashCode() ?: 0)
        result = result * 31 + mediaWorkPending.hashCode()
        // contentHashCode makes frames with equal bytes hash alike, matching the check in equals.
        result = result * 31 + (beaconFrame?.contentHashCode() ?: 0)
        return result
    }
}
