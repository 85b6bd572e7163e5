package video.pose.app.chat

/** Durable create evidence from request authorization until explicit reconciliation. */
data class CreateIntent(
    val owner: String,
    val requestId: String,
    val name: String,
    val createdAtMs: Long,
    val confirmedGroup: String? = null,
    val originSelectionEpoch: Long? = null,
    val originGroup: String? = null,
)
