package video.pose.app.media.proof

/**
 * nextSelected persistence/revert: the desired mode is recorded only once the
 * pipeline rebind has completed and the pipeline is verifiably back at idle
 * after it. When it is not idle after the rebind, the previous mode is selected
 * again; nextSelected changes only if that revert is refused.
 *
 * The pipeline effects are delegated: [idle] checks for idle, [startRenderer]
 * starts the renderer before switching on (answering its failure reason, or
 * null), and [select] rebinds the pipeline to the given mode.
 */
internal class ViewfinderSpikeSelection(
    private val idle: suspend () -> Boolean,
    private val startRenderer: suspend () -> String?,
    private val select: suspend (Boolean) -> Boolean,
) {
    @Volatile
    var nextSelected: Boolean = false
        private set

    /** The desired mode for the NEXT boot; returns a typed refusal reason, or
     *  null once the rebind bound the pipeline to the new mode. */
    suspend fun set(on: Boolean): String? {
        if (!idle()) return "not_idle"
        if (on) {
            val failure = startRenderer()
            if (failure != null) return "renderer_unavailable:$failure"
        }
        // Idle is checked again because starting the renderer suspends, and the pipeline may have
        // left idle meanwhile.
        if (!idle()) return "not_idle"
        // A refused select is reported as encoder_attached and leaves nextSelected unchanged.
        return if (select(on)) {
            if (idle()) {
                nextSelected = on
                null
            } else {
                // nextSelected still holds the previous mode here, so this rebinds back to it.
                val reverted = select(nextSelected)
                if (!reverted) {
                    // A refused revert leaves the pipeline on the new mode, so the recorded mode
                    // follows it.
                    nextSelected = on
                }
                if (reverted) "not_idle_after_select" else "not_idle_after_select:revert_refused"
            }
        } else {
            "encoder_attached"
        }
    }
}
