package video.pose.app.media

/** A dropped capture frame, with the session and device generations it belongs to. */
data class FrameDrop(
    val kind: Kind,
    val frameNumber: Long,
    val encoderOutput: Boolean,
    val sessionGeneration: Long,
    val deviceGeneration: Long,
    val note: String? = null
) {
    /**
     * wire holds each kind's fixed string form, separate from its Kotlin name.
     */
    enum class Kind(val wire: String) {
        CAPTURE_FAILED("capture_failed"),
        BUFFER_LOST("buffer_lost")
    }
}
