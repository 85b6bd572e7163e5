package video.pose.app.album

/**
 * Looked up by owner, sessionId, runId and item; retainFrame compares seq with incoming frame
 * seqs.
 */
data class ClipMetadataSyncRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val item: String,
    val seq: Long,
    val dirty: Boolean,
    val rev: Long,
    val retryAtMs: Long,
    val bootstrap: Boolean = false,
    /** The retained value or tombstone at the operation boundary. */
    val retainedValueJson: String? = null,
    val principalAccount: String? = null,
    val principalBindingVersion: Long? = null,
    /** Durable domain-conflict cursor. */
    val conflictError: String? = null,
    /** Server mutation receipt, kept with its local operation. */
    val receiptJson: String? = null,
)
