package video.pose.core.camera

import video.pose.core.protocol.CameraSettingsApplied
import video.pose.core.protocol.CameraSettingsPayload

/**
 * Platform camera controls.
 */
public interface CameraControls {
    /** Platform capability. */
    public val isSupported: Boolean
    /** Settings the device is currently running. */
    public fun applied(): CameraSettingsApplied
    /**
     * Apply a settings message.
     */
    public suspend fun apply(request: CameraSettingsPayload)
    /** Listener for changes to the applied settings. */
    public var onChanged: ((CameraSettingsApplied) -> Unit)?
}
