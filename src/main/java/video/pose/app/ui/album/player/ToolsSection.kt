package video.pose.app.ui.album.player

/**
 * One group of the Tools sheet and the rows drawn in it.
 */
data class ToolsSection(val group: ToolsGroup, val rows: List<ToolsRow>)
