/*
 * Sorts delivery rows in ascending order of the rank that ControlSync.backendQuantumRank computes
 * from each row and the shared command map.
 */
package video.pose.app.control

import java.util.UUID
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.RiderDeliveryRow

class ControlSyncBackendQuantumCompareBy(
    private val commands: Map<UUID, IntervalCommand>,
) : Comparator<RiderDeliveryRow> {
    override fun compare(a: RiderDeliveryRow, b: RiderDeliveryRow): Int =
        compareValues(ControlSync.backendQuantumRank(commands, a), ControlSync.backendQuantumRank(commands, b))
}
