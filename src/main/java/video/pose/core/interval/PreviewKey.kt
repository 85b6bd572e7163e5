/*
 * Identifies a preview by session and preview id, rejecting blank parts.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class PreviewKey(val sessionId: String, val previewId: String) {
    init {
        require(sessionId.isNotBlank() && previewId.isNotBlank())
    }
}
