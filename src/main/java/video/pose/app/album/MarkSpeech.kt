package video.pose.app.album

/** Transcript text with its status and a version number. */
data class MarkSpeech(val status: String, val text: String?, val version: Long = 0)
