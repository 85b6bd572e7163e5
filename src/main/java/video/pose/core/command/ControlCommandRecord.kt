package video.pose.core.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One command's synchronization state: its identity, owner, targets, type and payload, plus the
 * acknowledgement level, remote state, receipts and failure recorded for it.
 */
@Serializable
data class ControlCommandRecord(
    val sessionId: String,
    val runId: String,
    val commandId: String,
    val epoch: Int,
    val ownerDeviceId: String,
    val targets: Set<String>,
    val type: String,
    val payload: JsonObject,
    val createdAt: Long,
    val issuedByMe: Boolean,
    val ack: Int = 0,
    val acceptedAt: Long? = null,
    val remoteState: String? = null,
    val targetReceipts: Map<String, ExecutionReceipt> = emptyMap(),
    val receipt: ExecutionReceipt? = null,
    val receiptAcceptedAt: Long? = null,
    val notifiedAt: Long? = null,
    val failure: String? = null,
) {
    /**
     * A record that breaks any of these checks throws IllegalArgumentException when built. This
     * includes copy(), so atLeast() re-checks them too.
     */
    init {
        require(sessionId.isNotBlank() && runId.isNotBlank() && commandId.isNotBlank()) { "identity" }
        require(ownerDeviceId.isNotBlank() && targets.isNotEmpty()) { "owner/targets" }
        require(type in CommandTypes.ALL) { "type $type" }
        // Zero is a valid epoch.
        require(epoch >= 0) { "epoch" }
    }

    /**
     * The key leaves out epoch, owner, targets and content, so two records that differ only in
     * those share one key.
     */
    val key: CommandKey get() = CommandKey(sessionId, runId, commandId)

    /** Canonical digest of the command's content: only `type` and `payload` are included. */
    val contentDigest: String
        get() = CommandCanonical.of(
            JsonObject(mapOf("type" to JsonPrimitive(type), "payload" to payload))
        )

    /** Raises [ack] to [level]; a record already at or above it is returned unchanged. */
    fun atLeast(level: Int): ControlCommandRecord = if (ack < level) copy(ack = level) else this

    /**
     * The match is exact and case-sensitive. A null remoteState counts as not abandoned.
     */
    val abandoned: Boolean get() = remoteState == "ABANDONED"

    /**
     * True when the backend rejected the submit because the run was cancelled or the session
     * closed, or with a `payload_conflict` while there is no receipt or the command was already
     * accepted.
     */
    val backendSubmissionRejected: Boolean
        get() = failure == "run_cancelled" || failure == "session_closed" ||
            (failure == "payload_conflict" && (receipt == null || acceptedAt != null))
}
