package video.pose.app.album

/**
 * Record-time destination pick. [folderId] is an explicit folder placement;
 * [demo] marks the demo stream. Both null/false (the default) is the
 * unfiled record.
 */
data class RecordDestination(
    val folderId: String? = null,
    val demo: Boolean = false,
)
