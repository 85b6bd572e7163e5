/*
 * Lists six sensor phases as an enum that kotlinx.serialization can encode and decode.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
enum class SensorPhase {
    IDLE,
    START_REQUESTED,
    RECORDING,
    STOP_REQUESTED,
    FAILED,
    RECOVERING,
}
