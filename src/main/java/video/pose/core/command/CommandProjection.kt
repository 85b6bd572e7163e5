/*
 * Holds a serializable snapshot of one command's state, including its targets, pending targets and
 * receipts, and derives two values from its fields on every read.
 */
package video.pose.core.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Materialized command state. */
@Serializable
data class CommandProjection(
    val sessionId: String,
    val runId: String,
    val commandId: String,
    val epoch: Int,
    val issuerDeviceId: String,
    val type: String,
    val payload: JsonObject = JsonObject(emptyMap()),
    val payloadSha256: String = "",
    val targets: Set<String> = emptySet(),
    val state: String = "PENDING",
    val seq: Long = 0,
    val acceptedAt: Long? = null,
    val assertedAt: Long? = null,
    val assertedBy: String? = null,
    val pendingTargets: Set<String> = emptySet(),
    val receipts: Map<String, JsonObject> = emptyMap(),
) {
    /**
     * Built from only the session, run and command ids, so epoch and issuer do not affect the key.
     */
    val key: CommandKey get() = CommandKey(sessionId, runId, commandId)
    /**
     * True only when acceptedAt is set and state is not "ASSERTED"; for example acceptedAt=100
     * with state "PENDING" gives true, while the same acceptedAt with "ASSERTED" gives false.
     */
    val durablyAccepted: Boolean get() = acceptedAt != null && state != "ASSERTED"
}
