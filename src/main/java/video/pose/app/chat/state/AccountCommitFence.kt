package video.pose.app.chat.state

/**
 * A single instance, so all code locking on monitor shares one lock.
 */
object AccountCommitFence {
    /** Shared lock object for account commits. */
    val monitor = Any()
}
