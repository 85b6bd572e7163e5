package video.pose.app.ui.calls

/** Resolves an id to its display name. */
fun interface PresentNames { fun nameOf(id: String): String }
