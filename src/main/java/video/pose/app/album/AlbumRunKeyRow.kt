package video.pose.app.album

/**
 * The identity of one album run row: its session and run.
 */
data class AlbumRunKeyRow(
  val sessionId: String,
  val runId: String,
)
