/*
 * Wraps the replay's latest call as a no-argument callback.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderReplay

internal class ReplayLatestRef(private val replay: RiderReplay) : () -> Unit {
    override fun invoke() { replay.latest() }
}
