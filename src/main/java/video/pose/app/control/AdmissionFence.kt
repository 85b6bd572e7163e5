package video.pose.app.control

import video.pose.core.interval.RunKey

/**
 * Remembers the epoch at which each run key was authorized, keeping at most
 * [MAX] entries and evicting the oldest first.
 */
class AdmissionFence {
    private val checked = LinkedHashMap<RunKey, Long>()

    @Synchronized
    fun authorized(key: RunKey, epoch: Long) {
        // Removing first moves a re-authorized key to the newest position, so eviction at MAX
        // drops the oldest authorization.
        checked.remove(key)
        checked[key] = epoch
        while (checked.size > MAX) checked.remove(checked.keys.first())
    }

    @Synchronized
    fun take(key: RunKey): Long? = checked.remove(key)

    class Fenced(message: String) : IllegalStateException(message)

    private companion object {
        const val MAX = 256
    }
}
