package video.pose.app.ui.album

/** A point in a stream: its id and a time in milliseconds. */
data class StreamMoment(val streamId: String, val ms: Long)
