package video.pose.app.album

/**
 * Local per-owner pull cursor: receiver seq, mutation generation and reset
 * watermark.
 */
data class RunVoiceoversCursorRow(
  val owner: String,
  val seq: Long,
  val generation: Long,
  val resetAtMs: Long,
  val replayOwed: Boolean = false,
)
