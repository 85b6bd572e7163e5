package video.pose.app.ui.calls

/** Rendering control for one held Play-all row. */
data class HeldPlay(val pct: Int?, val armed: Boolean, val interactive: Boolean)
