@file:JvmName("EventLogKt")

package video.pose.core.log

/** Details as a map of strings, dropping null values. */
fun kv(vararg pairs: Pair<String, Any?>): Map<String, String> =
    pairs.filter { it.second != null }.associate { it.first to it.second.toString() }
