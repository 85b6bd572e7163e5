/*
 * Exposes ControlStateGraph.commandResult as a callable that maps a rider delivery intent to its
 * state object or null.
 */
package video.pose.app.control

import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.replication.StateObject

class CommandResultCall(private val controlStateGraph: ControlStateGraph) {
    suspend operator fun invoke(intent: RiderDeliveryIntent): StateObject? =
        controlStateGraph.commandResult(intent)
}
