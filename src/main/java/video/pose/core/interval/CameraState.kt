/*
 * Immutable, serializable state of one camera; the defaults describe an idle camera at revision
 * zero.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class CameraState(
    val cameraId: String,
    val revision: Long = 0,
    val phase: SensorPhase = SensorPhase.IDLE,
    val stopFenceRevision: Long = 0,
    val executionId: Long = 0,
    val sensorBootId: String? = null,
    val lastValidFrameMs: Long? = null,
    val failure: String? = null,
    val lastRecoveryId: String? = null,
) {
    /**
     * Construction throws IllegalArgumentException unless failure is null or a valid FailureToken.
     */
    init { require(failure == null || FailureToken.valid(failure)) { "failure is not a token" } }
}
