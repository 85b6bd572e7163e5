/*
 * Carries two export switches, for media and for imported content, both on by default.
 */
package video.pose.app.backup

data class BackupExportRequest(
  val mediaIncluded: Boolean = true,
  val includeImportedContent: Boolean = true,
)
