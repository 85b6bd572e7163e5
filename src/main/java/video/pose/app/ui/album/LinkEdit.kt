package video.pose.app.ui.album

/** The link editor's state: the slot's link URL, or null when it has none. */
data class LinkEdit(val url: String?)
