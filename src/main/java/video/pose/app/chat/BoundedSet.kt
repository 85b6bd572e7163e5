package video.pose.app.chat

/** Insertion-ordered bounded [String] set: the oldest entry leaves when the capacity is
 *  exceeded, so a changing id space stays bounded instead of growing for the process
 *  lifetime. */
internal class BoundedSet(
    private val capacity: Int,
) {
    private val order = ArrayDeque<String>()
    private val present = HashSet<String>()

    @Synchronized
    fun add(value: String): Boolean {
        // A duplicate add leaves its position alone, unlike BoundedMap.put, so re-adding does not
        // protect it from eviction.
        if (!present.add(value)) return false
        order.add(value)
        // With capacity 0, add still returns true but the value is dropped at once.
        while (order.size > capacity) present.remove(order.removeFirst())
        return true
    }

    @Synchronized
    fun contains(value: String): Boolean = value in present

    @Synchronized
    fun remove(value: String): Boolean {
        if (!present.remove(value)) return false
        order.remove(value)
        return true
    }
}
