/*
 * Adapts the replay's seek to a callback taking the seek kind and a position.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderReplay

internal class ReplaySeekRef(private val replay: RiderReplay) : (RiderReplay.Seek, Long) -> Unit {
    override fun invoke(seek: RiderReplay.Seek, position: Long) { replay.seek(seek, position) }
}
