/*
 * Ends a stream in the index, rejecting WRITING so that ending always leaves a terminal status.
 */
package video.pose.app.media

import video.pose.core.media.StreamStatus

internal suspend fun RoomMediaIndex.endStreamChecked(
    st: StreamStatus,
    id: String,
    endMs: Long?,
    reason: String?,
) {
    require(st != StreamStatus.WRITING) { "endStream requires a terminal status, got $st" }
    dao.endStream(id, st.name, endMs, reason)
}
