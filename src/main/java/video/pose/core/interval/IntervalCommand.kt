/*
 * Shared fields of every serializable camera command; only runId may be null.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * The bounded camera command.
 */
@Serializable
sealed interface IntervalCommand {
    val commandId: String
    val issuerDeviceId: String
    val sessionId: String
    val runId: String?
    val cameraId: String
}
