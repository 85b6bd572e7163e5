package video.pose.app.album.review

/**
 * Persisted creation row: the admitted creation intent, its receipt and a
 * terminal refusal code.
 */
data class ReviewCreationRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val kind: String,
    val importId: String?,
    val creatorAccountId: String?,
    val creatorBindingVersion: Long?,
    val identityEpoch: Long?,
    val channelId: String?,
    val generation: Long?,
    val selectionEpoch: Long?,
    val receiptId: String?,
    val creationDigest: String,
    val assertionJson: String?,
    val status: String,
    val receiptJson: String? = null,
    val refusalCode: String? = null,
)
