package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * The result attached to a command's return; a durable result's reason is a failure token.
 */
@Serializable
data class IntervalCommandResult(
    val disposition: CommandDisposition,
    val reason: String? = null,
    val cameraRevision: Long,
    val intervalRevision: Long? = null,
    val durable: Boolean = true,
) {
    /**
     * Throws IllegalArgumentException when a durable result carries a non-token reason;
     * non-durable results may carry any reason text.
     */
    init {
        require(!durable || reason == null || FailureToken.valid(reason)) {
            "a durable result's reason is a token"
        }
    }
}
