/*
 * Holds one text entry with its namespace, two ids and text as a data class that
 * kotlinx.serialization can encode and decode.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Input may omit the four nullable fields, because their null defaults make them optional when
 * decoding.
 */
@Serializable
data class PendingTextContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val text: String,
    val destinationGroupId: String? = null,
    val destinationGeneration: Long? = null,
    val authorId: String? = null,
    val createdAtMs: Long? = null,
)
