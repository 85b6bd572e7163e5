/*
 * Declares the stored form of one cached speech transcript, keyed by readerId, identityEpoch and
 * sourceKey together, which is the composite key the DAO's INSERT OR REPLACE and full-key lookups
 * depend on.
 */
package video.pose.app.speech

import androidx.room.ColumnInfo
import androidx.room.Entity

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
@Entity(
  tableName = "speech_transcripts_v1",
  primaryKeys = ["readerId", "identityEpoch", "sourceKey"],
)
public data class SpeechCacheRow(
  val readerId: String,
  val identityEpoch: Long,
  val sourceKey: String,
  val sourceKind: String,
  val sourceJson: String,
  val status: String,
  @ColumnInfo(defaultValue = "NULL")
  val text: String?,
  val version: Long,
  val updatedAtMs: Long,
  val cachedAtMs: Long,
)
