package video.pose.app.backup

import kotlinx.serialization.Serializable

/** Serializable review record for a creation. */
@Serializable
data class ReviewCreationContent(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val kind: String,
    val importId: String? = null,
    val creatorAccountId: String? = null,
    val creatorBindingVersion: Long? = null,
    val identityEpoch: Long? = null,
    val channelId: String? = null,
    val generation: Long? = null,
    val selectionEpoch: Long? = null,
    val receiptId: String? = null,
    val creationDigest: String,
    val assertionJson: String? = null,
    val status: String,
    val receiptJson: String? = null,
    val refusalCode: String? = null,
    // Empty defaults keep data without these fields decodable.
    val namespace: String = "",
    val entryId: String = "",
    val logicalId: String = ""
)
