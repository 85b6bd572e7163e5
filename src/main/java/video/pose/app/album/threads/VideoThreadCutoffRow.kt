/*
 * Room row, keyed by ns and channelId, that stores a generation with its allReadSeq and
 * admissionSeq values.
 */
package video.pose.app.album.threads

import androidx.room.Entity

@Entity(tableName = "video_thread_cutoff", primaryKeys = ["ns", "channelId"])
data class VideoThreadCutoffRow(
  val ns: String,
  val channelId: String,
  val generation: Long,
  val allReadSeq: Long,
  val admissionSeq: Long,
)
