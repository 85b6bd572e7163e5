package video.pose.app.album

/** A freshly installed local mark. */
data class LocalWrite(
    val token: String,
    /** Key of the entry this write replaced, if any. */
    val replaced: String?,
)
