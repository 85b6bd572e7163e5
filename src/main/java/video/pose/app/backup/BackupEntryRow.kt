/*
 * Holds one archive entry's identity, type, size, SHA-256 digest and availability; path may be
 * null.
 */
package video.pose.app.backup

data class BackupEntryRow(
  val archiveId: String,
  val entryId: String,
  val type: String,
  val logicalId: String,
  val path: String?,
  val bytes: Long,
  val sha256: String,
  val media: Boolean,
  val availability: String,
)
