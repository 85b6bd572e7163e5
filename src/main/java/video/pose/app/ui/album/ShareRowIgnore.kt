package video.pose.app.ui.album

// Maps every share row to null.
private val ShareRowIgnore: (ShareRow) -> Nothing? = { null }
