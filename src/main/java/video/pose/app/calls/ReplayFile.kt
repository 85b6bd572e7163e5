package video.pose.app.calls

/**
 * Equality and hashing still include url, since only toString is overridden.
 */
data class ReplayFile(
    val url: String,
    val startMs: Long,
    val durationMs: Long,
    val hasVideo: Boolean = true,
) {
  // The url is left out of the string form.
  override fun toString(): String = "ReplayFile(startMs=$startMs, durationMs=$durationMs)"
}
