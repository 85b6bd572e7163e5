package video.pose.core.interval

/** One-shot STOP claim obtainable only from a [CameraCoordinator]. */
class PreparedCameraStop internal constructor(
    internal val owner: CameraCoordinator,
    /** Row to deliver. */
    val command: StopCamera,
) {
    /**
     * Both flags start false, and only code in this module can change them.
     */
    internal var admitted = false
    internal var hardwareStopRequested = false
}
