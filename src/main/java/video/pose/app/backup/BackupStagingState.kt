/*
 * Serializable staging record for a job's kind, phase and creation time; archive id, manifest hash
 * and namespaces start absent or empty.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupStagingState(
    val jobId: String,
    val kind: String,
    val archiveId: String? = null,
    val manifestSha256: String? = null,
    val namespaces: List<String> = emptyList(),
    val phase: String,
    val createdAtMs: Long,
)
