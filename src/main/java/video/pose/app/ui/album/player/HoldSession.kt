package video.pose.app.ui.album.player

/**
 * One hold of a frame-step key: snapshots the press position, rate and window from [host],
 * then seeks on each loop frame until released.
 */
internal class HoldSession(
    private val host: StepHoldHost,
    direction: Int,
    private val downMs: Long,
    private val report: (Int) -> Unit,
) {
    /**
     * Read once, so the hold steps from the press position even as its own seeks move the player.
     */
    private val pressMs = host.position()
    private val rate = stepFps(host.fps())
    private val window = host.window()
    private val run = HoldRun(direction, pressMs, rate, window.first, window.last)
    var released = false; private set

    /** One loop frame: once the hold has been down 250ms, seeks to the next target and
     *  reports the frames moved. */
    fun frame(nowMs: Long) {
        if (released) return
        val elapsed = nowMs - downMs
        // The first 250ms of a press seek nothing from the loop.
        if (elapsed < 250L) return
        run.tick(elapsed, host.busy())?.let {
            host.seekTo(it)
            report(run.moved)
        }
    }

    fun release() { released = true }

    /** Reports the frames between the press and the presented position. */
    fun settle() = report(framesBetween(pressMs, host.presented(), rate))
}
