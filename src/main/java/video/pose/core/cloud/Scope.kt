package video.pose.core.cloud

/** A token with its time to live in milliseconds. */
data class Scope(val token: String, val ttlMs: Long)
