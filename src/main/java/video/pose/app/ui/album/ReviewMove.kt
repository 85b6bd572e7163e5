package video.pose.app.ui.album

import video.pose.app.album.Clip

/**
 * A pending move: the clips to move, the folders offered as picks, and the comparisons and call
 * references that refer to them.
 */
data class ReviewMove(
    val clips: List<Clip>,
    val folders: List<String>,
    val comparisons: List<String> = emptyList(),
    val callRefs: List<String> = emptyList(),
)
