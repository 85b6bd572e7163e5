/*
 * Lets a replay be closed by invoking a stored object.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderReplay

// Bound reference to RiderReplay.closeReplay.
private class ReplayCloseRef(private val replay: RiderReplay) {
    operator fun invoke() = replay.closeReplay()
}
