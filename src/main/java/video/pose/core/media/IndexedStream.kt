/*
 * Groups an execution's indexed tracks with its replay timing, audio flag and picture part count.
 */
package video.pose.core.media

data class IndexedStream(
    val executionId: Long,
    val bootId: String,
    val audioEnabled: Boolean,
    val timing: ReplayTiming,
    val pictureParts: Int,
    val tracks: List<IndexedTrack>,
)
