/*
 * Refines an existing comparator, so rows compare by ordinal only when thenBy returns zero, in a
 * direction chosen by backend rank.
 */
package video.pose.app.control

import java.util.UUID
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.RiderDeliveryRow

class ControlSyncBackendQuantumThenBy(
    private val thenBy: Comparator<RiderDeliveryRow>,
    private val commands: Map<UUID, IntervalCommand>,
) : Comparator<RiderDeliveryRow> {
    override fun compare(a: RiderDeliveryRow, b: RiderDeliveryRow): Int {
        val previous = thenBy.compare(a, b)
        if (previous != 0) return previous
        // Ranks 0 and 3 negate the ordinal, so ordinals 2 and 5 become keys -2 and -5, and 5 sorts
        // first.
        fun key(row: RiderDeliveryRow): Long =
            if (ControlSync.backendQuantumRank(commands, row) != 0 && ControlSync.backendQuantumRank(commands, row) != 3) row.ordinal else -row.ordinal
        return compareValues(key(a), key(b))
    }
}
