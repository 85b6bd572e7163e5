package video.pose.app.ui.album

/**
 * One compare pane's arrangement: the focused version index, an offset per version and the
 * playback position ([positionUs]).
 */
data class CompareArrangement(
        val focus: Int = 0,
        val offsetsUs: List<Long> = emptyList(),
        val positionUs: Long = 0L,
)
