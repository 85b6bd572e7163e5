package video.pose.app.ui.album

import kotlinx.coroutines.flow.Flow

import video.pose.app.album.ClipFrame
import video.pose.app.album.Playable

/**
 * One resolved compare pane: the [Playable] to play, an optional single [frame] or [frames] flow,
 * and the [source] it was resolved from. [label] is the name shown for the pane.
 */
data class ResolvedComparePane(
    val source: CompareSource,
    val label: String,
    val playable: Playable,
    val frame: ClipFrame? = null,
    val frames: Flow<ClipFrame>? = null,
)
