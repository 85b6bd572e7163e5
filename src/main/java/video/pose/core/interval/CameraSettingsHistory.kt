/*
 * Supplies the most recently accepted camera settings through a suspending call.
 */
package video.pose.core.interval

interface CameraSettingsHistory {
    suspend fun latestAccepted(): CameraSettings
}
