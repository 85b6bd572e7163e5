/*
 * Implements MutableSet by forwarding each call to a ConcurrentHashMap-backed key set, so several
 * threads can add, remove and test elements at once.
 */
package video.pose.core.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Concurrent set supporting concurrent iteration and mutation, backed by
 * [ConcurrentHashMap.newKeySet].
 */
class ConcurrentSet<T> : MutableSet<T> {
    /**
     * Like ConcurrentHashMap keys, this set rejects null with NullPointerException even when T is
     * nullable.
     */
    private val impl: MutableSet<T> = ConcurrentHashMap.newKeySet()

    override val size: Int get() = impl.size
    override fun add(element: T): Boolean = impl.add(element)
    override fun addAll(elements: Collection<T>): Boolean = impl.addAll(elements)
    override fun clear() = impl.clear()
    override fun contains(element: T): Boolean = impl.contains(element)
    override fun containsAll(elements: Collection<T>): Boolean = impl.containsAll(elements)
    override fun isEmpty(): Boolean = impl.isEmpty()
    /**
     * The iterator is weakly consistent, never throws ConcurrentModificationException, and may
     * miss concurrent changes.
     */
    override fun iterator(): MutableIterator<T> = impl.iterator()
    override fun remove(element: T): Boolean = impl.remove(element)
    override fun removeAll(elements: Collection<T>): Boolean = impl.removeAll(elements)
    override fun retainAll(elements: Collection<T>): Boolean = impl.retainAll(elements)
}
