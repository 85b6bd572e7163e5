/*
 * Holds one row for video_thread_dirty_v1. refsJson defaults to "[]", so it always has text when
 * bound.
 */
package video.pose.app.album.threads

data class VideoThreadDirtyRow(
    val ns: String,
    val threadId: String,
    val riderId: String?,
    val sessionId: String?,
    val runId: String?,
    val scopeGroup: String?,
    val scopeGeneration: Long?,
    val markedAtMs: Long,
    val refsJson: String = "[]",
)
