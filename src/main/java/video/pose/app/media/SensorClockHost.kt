package video.pose.app.media

/**
 * The Camera2 encoder-surface host the sensor-clock path needs: per-frame control, probe
 * refresh and a capture-evidence listener.
 */
interface SensorClockHost : EncoderSurfaceHost {
    /** Whether the host supports per-frame control. */
    val perFrameControl: Boolean

    fun refreshProbe()

    /**
     * The parameter is nullable, so callers may pass null instead of a listener.
     */
    fun setCaptureEvidenceListener(listener: CaptureEvidenceListener?)
}
