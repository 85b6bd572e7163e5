package video.pose.app.calls

/**
 * Which call view is shown. PiP wins whenever it is active; otherwise, while resumed,
 * the expanded flag decides between the default grid and the expanded stage.
 */
object CallViewPolicy {
    fun view(resumed: Boolean, inPip: Boolean, expanded: Boolean): CallView = when {
        // This is checked first, so PiP is shown even when not resumed.
        inPip -> CallView.PIP
        resumed && expanded -> CallView.EXPANDED
        resumed -> CallView.GRID
        else -> CallView.HIDDEN
    }
}
