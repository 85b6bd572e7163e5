package video.pose.app.ui.media

/** A media folder reference: [scope] plus folder [id]. */
data class MediaFolderRef(val scope: String, val id: String)
