package video.pose.app.ui.media

/** A person choice of the search filters: the member's [id] and display [name]. */
data class MediaOption(val id: String, val name: String)
