package video.pose.app.chat

/**
 * Insertion-ordered bounded key-value map — [BoundedSet]'s map-shaped twin: once [capacity]
 * is exceeded the oldest entry is dropped.
 */
internal class BoundedMap<K, V>(
    private val capacity: Int,
) {
    private val order = ArrayDeque<K>()
    private val values = HashMap<K, V>()

    /** Insert or replace ([key] joins — or re-joins — the newest end). Returns the value it aged
     *  out to stay bounded; `null` when there was still room. */
    @Synchronized
    fun put(
        key: K,
        value: V,
    ): V? {
        if (values.put(key, value) == null) {
            order.add(key)
        } else {
            // A re-put moves the key to the newest end, so active keys are evicted last. The
            // remove scans the whole deque.
            order.remove(key)
            order.add(key)
        }
        // Each put adds at most one key, so one eviction restores the bound. With capacity 2,
        // putting a, b, c returns a's value.
        return if (order.size > capacity) {
            values.remove(order.removeFirst())
        } else {
            null
        }
    }

    @Synchronized
    fun get(key: K): V? = values[key]

    @Synchronized
    fun remove(key: K) {
        if (values.remove(key) != null) {
            order.remove(key)
        }
    }

    /** The current entries as a copy. */
    @Synchronized
    fun snapshot(): Map<K, V> = values.toMap()

    @Synchronized
    fun size(): Int = values.size
}
