/*
 * Models three export outcomes: cancelled, refused with a text reason, or exported with file, byte
 * size, manifest digest and counts.
 */
package video.pose.app.backup

import java.io.File

sealed interface BackupExportResult {
  data object Cancelled : BackupExportResult

  /**
   * speechRequestScope stays null unless given.
   */
  data class Exported(
    val archiveId: String,
    val namespaces: List<String>,
    val file: File,
    val bytes: Long,
    val manifestSha256: String,
    val counts: BackupCounts,
    val speechRequestScope: BackupSpeechRequestScope? = null,
  ) : BackupExportResult

  data class Refused(val reason: String) : BackupExportResult
}
