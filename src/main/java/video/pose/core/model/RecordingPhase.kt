/*
 * Recording lifecycle phases; only STARTING and RECORDING count as live observations.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class RecordingPhase {
    IDLE,
    STARTING,
    RECORDING,
    STOP_REQUESTED,
    SENSOR_STOPPED,
    UNKNOWN_AFTER_CRASH,
}
