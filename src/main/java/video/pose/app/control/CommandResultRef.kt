/*
 * Binds a ControlStateGraph so commandResult can be called per intent, possibly yielding null.
 */
package video.pose.app.control

import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.replication.StateObject

private class CommandResultRef(
    private val receiver: ControlStateGraph,
) {
    suspend fun invoke(intent: RiderDeliveryIntent): StateObject? = receiver.commandResult(intent)
}
