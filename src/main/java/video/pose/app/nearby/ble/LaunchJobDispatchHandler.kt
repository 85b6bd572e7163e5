/*
 * Routes every envelope that a control session receives to the owner's dispatch for one fixed
 * entry, and always returns a null reply.
 */
package video.pose.app.nearby.ble

import video.pose.core.control.ControlSession
import video.pose.core.protocol.Envelope

internal class LaunchJobDispatchHandler(
    private val owner: ProductionBleSessionOwner,
    private val entry: ProductionBleSessionOwner.Entry,
) : ControlSession.Handler {
    override suspend fun handle(
        session: ControlSession,
        envelope: Envelope,
    ): ControlSession.Reply? {
        owner.dispatch(entry, session, envelope)
        return null
    }
}
