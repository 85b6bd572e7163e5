package video.pose.app.album

/**
 * Trim detection state with suggested ranges.
 */
data class ClipTrim(
    val state: State,
    val suggested: List<TrimRange> = emptyList(),
    val error: String? = null,
    val frame: ClipFrame? = null,
) {
    /** Detection state with its stored value. */
    enum class State(val stored: String) {
        /**
         * Each stored string should stay distinct so it maps back to one state.
         */
        SCANNING("scanning"),
        NONE("none"),
        SUGGESTED("suggested"),
        FAILED("failed"),
    }
}
