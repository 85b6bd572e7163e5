package video.pose.app.album

/** Per-item push outcome. */
data class PushResult(
    val requestId: String,
    val status: String,
    val revision: Long = 0,
    val deleted: Boolean = false,
    val title: String? = null,
    val descriptorJson: String? = null,
    val updatedAtMs: Long = 0,
    val reason: String? = null,
    val receipt: ComparisonRetirementReceipt? = null,
)
