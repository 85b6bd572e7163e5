package video.pose.app.chat

/** Named locks the nearby mesh holds while it serves a peer. */
interface ChatNearbyLocks {
    fun hold(why: String)
    fun release(why: String)
}
