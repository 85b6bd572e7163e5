package video.pose.app.control

import video.pose.core.interval.RiderDeliveryRow

/**
 * Puts rows whose intent's command ControlSync.safety reports true first, because after negation
 * false sorts before true.
 */
class ControlSyncRtmQuantumSortedBy : Comparator<RiderDeliveryRow> {
    override fun compare(a: RiderDeliveryRow, b: RiderDeliveryRow): Int =
        compareValues(!ControlSync.safety(ControlSync.command(a.intent)), !ControlSync.safety(ControlSync.command(b.intent)))
}
