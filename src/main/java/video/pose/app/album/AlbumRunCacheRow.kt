package video.pose.app.album

/**
 * A persisted album run cache row: the [owner] and [generation] it belongs to, the run identity, its
 * index columns and the stored [payloadJson].
 */
data class AlbumRunCacheRow(
  val owner: String,
  val generation: Long,
  val sessionId: String,
  val runId: String,
  val undated: Boolean,
  val negWall: Long,
  val open: Boolean,
  val payloadJson: String,
)
