package video.pose.app.backup

import kotlinx.serialization.Serializable

// One entry in the backup manifest.
@Serializable
data class ManifestEntry(
    val namespace: String,
    val entryId: String,
    val type: String,
    val logicalId: String,
    val bytes: Long,
    val sha256: String,
    val mediaPath: String? = null,
    val availability: String = "included",
)
