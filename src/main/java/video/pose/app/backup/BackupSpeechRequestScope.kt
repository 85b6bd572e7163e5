/*
 * Serializable speech request scope, deferred by default with no reader.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupSpeechRequestScope(
    val status: String = "deferred",
    val readerId: String? = null,
)
