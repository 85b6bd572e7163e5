/*
 * Holds one serializable call span and derives readable and processing flags from its archive
 * status string.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallSpan(
    val id: String = "",
    val callId: String = "",
    val runId: String? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val endReason: String? = null,
    val archiveStatus: String = "pending",
    val hasVideoContent: Boolean = false
) {
    /**
     * A status outside the four listed values, such as a failure string, leaves both readable and
     * processing false.
     */
    val readable: Boolean get() = archiveStatus == "ready" || archiveStatus == "partial"
    val processing: Boolean get() = archiveStatus == "pending" || archiveStatus == "copying"
}
