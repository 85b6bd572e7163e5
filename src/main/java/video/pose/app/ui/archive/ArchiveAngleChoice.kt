package video.pose.app.ui.archive

import video.pose.app.album.archive.ArchiveMediaRef

/**
 * One camera angle offered for an archive item: its [ref], its count of [files], and whether its media is
 * present ([hasMedia]).
 */
data class ArchiveAngleChoice(
    val ref: ArchiveMediaRef,
    val files: Int,
    val hasMedia: Boolean,
)
