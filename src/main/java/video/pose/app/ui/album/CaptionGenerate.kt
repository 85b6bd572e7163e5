package video.pose.app.ui.album

/** Where the clip's generate action stands. */
enum class CaptionGenerate {
    /** Generation can be started. */
    GENERATE,
    /** Generation is running. */
    GENERATING,
    /** The audio holds no speech. */
    NO_SPEECH,
    /** Generation failed. */
    FAILED,
}
