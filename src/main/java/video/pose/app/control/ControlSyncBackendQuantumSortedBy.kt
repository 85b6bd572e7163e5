/*
 * Sorts replicated state objects into three buckets by the command that ControlSync.receiptCommand
 * extracts from each.
 */
package video.pose.app.control

import video.pose.core.interval.CloseSession
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.StopCamera
import video.pose.core.replication.StateObject

/** Orders receipts: end and stop commands first, close-session commands last. */
class ControlSyncBackendQuantumSortedBy : Comparator<StateObject> {
    override fun compare(a: StateObject, b: StateObject): Int {
        // Any other command, including a null one, falls in middle bucket 1; objects in the same
        // bucket compare equal, so the sort decides their relative order.
        fun sortKey(command: IntervalCommand?): Int = when (command) {
            is EndInterval, is StopCamera -> 0
            is CloseSession -> 2
            else -> 1
        }
        return compareValues(sortKey(ControlSync.receiptCommand(a)), sortKey(ControlSync.receiptCommand(b)))
    }
}
