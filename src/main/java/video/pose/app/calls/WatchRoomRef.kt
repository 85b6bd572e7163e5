/*
 * Serializable pair of a room id and a revision; the revision defaults to zero when omitted.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class WatchRoomRef(
    val id: String,
    val revision: Long = 0L,
)
