package video.pose.app.ui.calls

/** the kinds of row offered when sharing */
internal enum class ShareRow {
	/**
	 * Declaration order sets each ordinal, so reordering changes any ordinal-based use.
	 */
	VIDEO,
	SCREEN,
	STOP,
	CHANGE
}
