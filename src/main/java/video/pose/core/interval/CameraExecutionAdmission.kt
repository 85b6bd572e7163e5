package video.pose.core.interval

/**
 * Only evaluate must be implemented; microphoneAvailable has a default.
 */
interface CameraExecutionAdmission {
    /** Decides whether the requested camera execution may proceed. */
    fun evaluate(
        request: CameraExecutionAdmissionRequest,
    ): CameraExecutionAdmissionResult

    /** Reports whether the microphone may be used; available unless overridden. */
    fun microphoneAvailable(): Boolean = true
}
