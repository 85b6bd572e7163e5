/*
 * Shorthand factories that create empty ConcurrentMap and ConcurrentSet instances.
 */
package video.pose.core.util

fun <K, V> concurrentMap(): ConcurrentMap<K, V> = ConcurrentMap()

fun <T> concurrentSet(): ConcurrentSet<T> = ConcurrentSet()
