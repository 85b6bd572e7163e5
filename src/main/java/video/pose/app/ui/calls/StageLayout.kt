package video.pose.app.ui.calls

/** what the call screen shows: the column count, the main tile if any, the strip and the grid of tiles,
 *  how many more there are, and your own tile if any. */
data class StageLayout(
	val columns: Int,
	val main: StageTile?,
	val strip: List<StageTile>,
	val grid: List<StageTile>,
	val more: Int,
	val self: StageTile?
)
