package video.pose.app.lab.clock

/** Per-frame observation. */
internal class FrameObs(
    val frameNumber: Long,
    val sensorNs: Long,
    val startedAtNs: Long,
    /** tag, or null when the capture carried none. */
    val tag: Long?
) {
    /**
     * Null until the matching later callback sets it for this frame; read every one as possibly
     * absent.
     */
    var readoutNs: Long? = null
    var resultAtNs: Long? = null
    var resultSensorNs: Long? = null
    var exposureNs: Long? = null
    var sensitivity: Long? = null
    var frameDurationNs: Long? = null
    var skewNs: Long? = null
    var failed: String? = null
    var encoderBufferLost = false
}
