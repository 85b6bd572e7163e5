/*
 * Room row, keyed by ns and stream, holding an after/through position pair and a snapshot flag.
 */
package video.pose.app.album.threads

import androidx.room.Entity

@Entity(tableName = "video_thread_cursor", primaryKeys = ["ns", "stream"])
data class VideoThreadCursorRow(
  val ns: String,
  val stream: String,
  val after: Long,
  val through: Long,
  val snapshot: Boolean = false,
)
