package video.pose.core.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe map backed by [ConcurrentHashMap], exposing per-key atomic
 * operations in addition to the [MutableMap] contract.
 */
class ConcurrentMap<K, V> : MutableMap<K, V> {
    /**
     * ConcurrentHashMap rejects null keys and values, so a null from get always means absent.
     */
    private val impl = ConcurrentHashMap<K, V>()

    /** The first caller for [key] creates the value via [create]; later callers get it. */
    fun getOrCreate(key: K, create: (K) -> V): V = impl.computeIfAbsent(key, create)

    /**
     * Atomic: returns the existing value untouched, or null after inserting.
     */
    override fun putIfAbsent(key: K, value: V): V? = impl.putIfAbsent(key, value)

    /** Removes [key] only if it is still mapped to [value]. */
    override fun remove(key: K, value: V): Boolean = impl.remove(key, value)

    override fun clear() = impl.clear()
    override fun containsKey(key: K): Boolean = impl.containsKey(key)
    override fun isEmpty(): Boolean = impl.isEmpty()
    override fun get(key: K): V? = impl[key]
    override fun put(key: K, value: V): V? = impl.put(key, value)
    override fun putAll(from: Map<out K, V>) = impl.putAll(from)
    override fun remove(key: K): V? = impl.remove(key)
    /**
     * Views are live and weakly consistent: iteration never throws
     * ConcurrentModificationException, and removing through them removes from the map.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>> get() = impl.entries
    override val keys: MutableSet<K> get() = impl.keys
    override val values: MutableCollection<V> get() = impl.values
    override val size: Int get() = impl.size
    override fun containsValue(value: V): Boolean = impl.containsValue(value)
}
