package video.pose.app.album

import android.net.Uri

/**
 * One exported file for sharing: its [uri], [displayName], [sizeBytes] and [durationMs].
 */
data class AlbumShareItem(
  val uri: Uri,
  val displayName: String,
  val sizeBytes: Long,
  val durationMs: Long,
)
