package video.pose.app.ui.media

/** A folder choice: its [scope], folder [id] and display [name]. */
data class MediaFolderOption(val scope: String, val id: String, val name: String)
