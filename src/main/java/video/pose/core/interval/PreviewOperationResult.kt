/*
 * Serializable outcome of a preview command, checked when it is built.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

/** Result for a preview command. */
@Serializable
public data class PreviewOperationResult(val commandId: String, val previewId: String, val accepted: Boolean, val reason: String? = null) {
    /**
     * Blank ids, or a non-null reason that FailureToken.valid rejects, make construction throw
     * IllegalArgumentException.
     */
    init { require(commandId.isNotBlank() && previewId.isNotBlank() && (reason == null || FailureToken.valid(reason))) }
}
