/*
 * Forwards chat hold and release requests to NearbyServeLocks, mapping hold to touch and passing
 * each reason string unchanged.
 */
package video.pose.app.chat

import video.pose.app.album.nearby.NearbyServeLocks

/** Adapts [NearbyServeLocks] to [ChatNearbyLocks]. */
class ServeLocksChatNearby(private val locks: NearbyServeLocks) : ChatNearbyLocks {
    override fun hold(why: String) {
        locks.touch(why)
    }

    override fun release(why: String) {
        locks.release(why)
    }
}
