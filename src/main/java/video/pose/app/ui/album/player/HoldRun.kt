package video.pose.app.ui.album.player

/**
 * Frame-step hold: tracks the frame a held step key has landed on and computes the next
 * target from the time held.
 */
internal class HoldRun(
    val direction: Int,
    private val pressMs: Long,
    private val fps: Float,
    private val startMs: Long,
    private val endMs: Long,
) {
    /** The frame the hold last landed on; starts one step from the press position. */
    var landedMs: Long = stepTargetMs(pressMs, direction, fps, startMs, endMs)
        private set

    /** Frames between the press position and the landed frame. */
    val moved: Int get() = framesBetween(pressMs, landedMs, fps)

    /**
     * One loop tick: the target to seek now, or null when [busy] or when the target hasn't
     * moved past the landed frame.
     */
    fun tick(elapsedMs: Long, busy: Boolean): Long? {
        // While busy, landedMs stays put; the next free tick jumps to the target for the full
        // elapsed time.
        if (busy) return null
        val target = stepTargetMs(
            pressMs, direction * holdFramesAt(elapsedMs, fps), fps, startMs, endMs,
        )
        // The same frame is never returned twice in a row, so the caller doesn't seek it again.
        if (target == landedMs) return null
        landedMs = target
        return target
    }
}
