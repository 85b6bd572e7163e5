package video.pose.core.media

/**
 * The encoding plan for a stream. Class-constructor validation rejects a part
 * target outside the menu or a non-right-angle rotation hint.
 */
data class StreamPlan(
    val codec: VideoCodecFamily,

    /** The exact encoder selected for this stream. */
    val encoderName: String,
    val spec: VideoSpec,
    val bitrateMode: BitrateMode,

    /**
     * The part-size target (closed menu 250/500/1000 ms, default 500).
     */
    val partTargetMs: Int = 500,
    val audioEnabled: Boolean,

    /** The rotation hint for the writer. Only right-angle values. */
    val rotationHintDegrees: Int,
    val source: CaptureSource = CaptureSource.CAMERA,

    /** Whether a non-camera stream captures audio at all; ignored for camera
     *  streams, whose audio seam is `audioEnabled` alone. */
    val screenMicrophone: Boolean = true,

    /** Candidates behind this one, in promotion order. */
    val startFallbacks: List<StreamPlan> = emptyList(),
) {
    /**
     * Construction throws IllegalArgumentException on a bad value, so every existing plan, each
     * fallback included, already holds a menu part target and a right-angle rotation.
     */
    init {
        // Plan validation rejects; it never silently clamps.
        require(partTargetMs in PART_TARGETS_MS) {
            "part target $partTargetMs not in $PART_TARGETS_MS"
        }
        require(rotationHintDegrees in ROTATIONS) { "invalid rotation $rotationHintDegrees" }
    }

    /** The microphone gate: camera streams need it whenever audio is enabled;
     *  other sources only when [screenMicrophone] is on as well. */
    val microphoneRequired: Boolean get() = audioEnabled && (source == CaptureSource.CAMERA || screenMicrophone)

    companion object {
        // The closed part-target menu; a value such as 750 is rejected here rather than rounded to
        // 500 or 1000.
        val PART_TARGETS_MS: List<Int> = listOf(250, 500, 1000)
        val ROTATIONS: List<Int> = listOf(0, 90, 180, 270)
    }
}
