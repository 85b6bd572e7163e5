package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Metadata for a namespace's content section: its content hash and entry count.
 */
@Serializable
data class NamespaceContent(
    val namespace: String,
    val contentSha256: String,
    val entries: Int,
)
