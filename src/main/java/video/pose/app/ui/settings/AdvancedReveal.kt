package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class AdvancedReveal(initiallyRevealed: Boolean = false) {
    /**
     * Compose state, so readers recompose on reveal; nothing sets it back to false.
     */
    private val state = mutableStateOf(initiallyRevealed)

    /** True once [TAPS] taps land inside one run. */
    val revealed: Boolean get() = state.value

    private var taps = 0
    private var lastTapMs = 0L

    /**
     * One more hit on the settings title at [nowMs]. A gap wider than
     * [WINDOW_MS] starts a new run (the new hit counts as the first);
     * the [TAPS]-th hit in a run reveals Advanced for good.
     */
    fun titleTapped(nowMs: Long) {
        // A gap of exactly WINDOW_MS still continues the run; only a wider gap resets it.
        if (nowMs - lastTapMs > WINDOW_MS) taps = 0
        lastTapMs = nowMs
        taps++
        if (taps >= TAPS) state.value = true
    }

    companion object {
        const val TAPS = 3
        const val WINDOW_MS = 1500L
    }
}

/** Process-wide reveal state, shared by every settings screen in the process. */
val processAdvancedReveal = AdvancedReveal()
