package video.pose.app.album.threads

/** Refusal body; `current` carries the live item, if any. */
data class ThreadRefusal(val status: Int, val code: String, val current: ThreadItem?)
