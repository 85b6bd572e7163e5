package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.archive.ArchiveMediaRef

/** View of an album entry for the player. */
data class ArchivePlayerView(
    val ref: ArchiveMediaRef,
    val title: String,
    val files: List<ArchivePlayerFile>,
    val frame: ClipFrame? = null,
) {
    /**
     * Recomputed on each read; clips of 1500 and 2500 ms give 4000, and an empty list gives 0.
     */
    val totalMs: Long get() = files.sumOf { it.durationMs }
}
