/*
 * Records one executed command's result as a serializable value whose init block throws
 * IllegalArgumentException for blank ids, unlisted outcome or route, negative times or long
 * detail.
 */
package video.pose.core.command

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Result of executing a command; fields are validated on construction and on decode.
 */
@Serializable
data class ExecutionReceipt(
    val receiptId: String,
    val outcome: String,
    val route: String,
    val executedAt: Long,
    val observed: JsonObject? = null,
    val detail: String? = null,
) {
    init {
        require(receiptId.isNotBlank()) { "receiptId" }
        require(outcome in Outcomes.ALL) { "outcome $outcome" }
        require(route in Routes.ALL) { "route $route" }
        // Zero is accepted.
        require(executedAt >= 0) { "executedAt" }
        // Null detail passes; 256 characters pass, 257 fail.
        require(detail == null || detail.length <= 256) { "detail too long" }
    }
}
