/*
 * Wraps the replay's checkAgain call as a no-argument callback.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderReplay

internal class ReplayCheckAgainRef(private val replay: RiderReplay) : () -> Unit {
    override fun invoke() { replay.checkAgain() }
}
