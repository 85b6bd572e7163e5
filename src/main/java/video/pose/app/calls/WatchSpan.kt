/*
 * Serializable millisecond range whose ends both default to zero, so an omitted span has zero
 * length.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class WatchSpan(
    val startMs: Long = 0,
    val endMs: Long = 0,
)
