/*
 * Holds a reply to a preview command, and throws IllegalArgumentException at construction if the
 * reply is inconsistent.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class PreviewCommandReply(
    val commandId: String,
    val previewId: String,
    val accepted: Boolean,
    val reason: String? = null,
    val preview: PreviewControlState? = null,
) {
    init {
        require(commandId.isNotBlank() && previewId.isNotBlank()) { "reply identities must be nonblank" }
        require(reason == null || FailureToken.valid(reason)) { "reason must be a token" }
        // An attached preview must carry this reply's previewId, whatever the value of accepted.
        require(preview == null || preview.previewId == previewId) { "a reply's preview is the preview it answers" }
    }
}
