package video.pose.app.support

/** Where the one take is in its life. */
enum class DictationPhase {
    /**
     * IDLE may still carry a notice, and only here does a press start a take.
     */
    IDLE,

    /** The mic is open and a clip is filling. */
    RECORDING,

    /** The clip is being transcribed. No second press is taken here. */
    TRANSCRIBING,
}
