package video.pose.app.ui.album

/** Metadata for one presented video frame; timestamps are in microseconds. */
data class ReviewFrame(val item: Int, val localPtsUs: Long, val sourcePtsUs: Long, val streamId: String)
