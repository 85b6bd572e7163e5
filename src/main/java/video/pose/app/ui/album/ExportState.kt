package video.pose.app.ui.album

import video.pose.app.album.AlbumShareItem

/** Where a background export stands. */
enum class ExportPhase { RUNNING, DONE, FAILED }

/**
 * A background export as the share sheet and the notification show it: the job's [title], its
 * [phase], the progress [percent], the [files] a finished export hands on and a [failure] notice.
 */
data class ExportState(
    val title: String,
    val phase: ExportPhase,
    val percent: Int = 0,
    val files: List<AlbumShareItem> = emptyList(),
    val failure: String? = null,
)
