package video.pose.app.service

/**
 * Turns raise gestures and upward volume changes into presses, ignoring a raise that comes
 * within [REPEAT_MS] of the previous one. Time is injected and [press] is the side effect.
 */
class DarkKeyPresses(private val nowMs: () -> Long, private val press: () -> Unit) {
    private var lastRaiseMs: Long? = null
    private var volume: Int? = null

    /** Fires [press] unless the previous raise was less than [REPEAT_MS] ago. */
    fun raised() {
        val now = nowMs()
        // Raises at 0 ms and 500 ms fire once. The skipped raise still moves the mark, so raises
        // every 500 ms fire only the first.
        val replay = lastRaiseMs?.let { now - it < REPEAT_MS } == true
        lastRaiseMs = now
        if (!replay) press()
    }

    /** Records the current volume level without firing. */
    fun baseline(value: Int?) {
        volume = value
    }

    /** A volume change to [value]: only an increase is read as the raise gesture. */
    fun volumeChanged(value: Int) {
        val previous = volume
        volume = value
        // With no baseline the first change only records the level. Equal or lower values never
        // fire.
        if (previous != null && value > previous) raised()
    }

    companion object { const val REPEAT_MS = 600L }
}
