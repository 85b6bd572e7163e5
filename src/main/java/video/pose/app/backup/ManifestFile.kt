/*
 * Serializable entry giving one file's path, byte size and SHA-256 text.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class ManifestFile(
    val path: String,
    val bytes: Long,
    val sha256: String,
)
