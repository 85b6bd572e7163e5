package video.pose.app.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import video.pose.app.ui.TimerCustom

/**
 * What the record pages are given by Home: the mode picker, the timer pickers, the Record-here
 * press, the countdown and the composables that draw the local picture and the phones.
 *
 * [remainingState], when present, is a countdown state the pages can read inside the composable
 * that draws it.
 */
class RecordPage(
    val mode: RecordMode,
    val onMode: (RecordMode) -> Unit = {},
    val onRecordHere: () -> Unit = {},
    val busy: Boolean = false,
    /** The record names being released; empty while nothing is held. */
    val releasing: List<String> = emptyList(),
    val localCountdownSeconds: Int = 0,
    val localCountdownChoices: List<Int> = listOf(0, 3, 5, 10, 20),
    val localMaxSeconds: Int = 0,
    val localMaxChoices: List<Int> = listOf(0, 60, 90, 120),
    /** The local recording cap in minutes, or `null` when there is none. */
    val localCapMinutes: Int? = null,
    val onLocalCountdown: (Int) -> Unit = {},
    val onLocalMax: (Int) -> Unit = {},
    /** Command-mode timer: countdown and max, both in seconds. */
    val multiCountdownSeconds: Int = 5,
    val multiCountdownChoices: List<Int> = listOf(3, 5, 10, 20),
    val multiMaxSeconds: Int = 60,
    val multiMaxChoices: List<Int> = listOf(60, 90, 120),
    val onMultiCountdown: (Int) -> Unit = {},
    val onMultiMax: (Int) -> Unit = {},
    /** Custom values for the timer pickers. `null` while none is set. */
    val localCountdownCustom: TimerCustom? = null,
    val localMaxCustom: TimerCustom? = null,
    val multiCountdownCustom: TimerCustom? = null,
    val multiMaxCustom: TimerCustom? = null,
    val remainingMs: Long? = null,
    /** The live countdown, read inside the composable that draws it. */
    val remainingState: State<Long?>? = null,
    /** Renders the full-bleed local-camera picture. */
    val localPicture: (@Composable BoxScope.(LocalHudFacts) -> Unit)? = null,
    /** The phones in one record stage. */
    val destination: (@Composable (stage: String?, updating: Boolean, dark: Boolean) -> Unit)? =
        null,
) {
    // RecordPage is a plain class with no generated copy(), so this rebuilds it field by field and
    // only onRecordHere changes. A constructor parameter added later must also be passed here, or
    // the returned page silently falls back to that parameter's default. The lists, callbacks and
    // composables are passed as references, not duplicated. The same remainingState object is
    // handed over, so both pages read one live countdown, and remainingMs keeps its snapshot
    // value.
    fun withRecordHere(press: () -> Unit): RecordPage =
        RecordPage(
            mode = mode,
            onMode = onMode,
            onRecordHere = press,
            busy = busy,
            releasing = releasing,
            localCountdownSeconds = localCountdownSeconds,
            localCountdownChoices = localCountdownChoices,
            localMaxSeconds = localMaxSeconds,
            localMaxChoices = localMaxChoices,
            localCapMinutes = localCapMinutes,
            onLocalCountdown = onLocalCountdown,
            onLocalMax = onLocalMax,
            multiCountdownSeconds = multiCountdownSeconds,
            multiCountdownChoices = multiCountdownChoices,
            multiMaxSeconds = multiMaxSeconds,
            multiMaxChoices = multiMaxChoices,
            onMultiCountdown = onMultiCountdown,
            onMultiMax = onMultiMax,
            localCountdownCustom = localCountdownCustom,
            localMaxCustom = localMaxCustom,
            multiCountdownCustom = multiCountdownCustom,
            multiMaxCustom = multiMaxCustom,
            remainingMs = remainingMs,
            remainingState = remainingState,
            localPicture = localPicture,
            destination = destination,
        )
}
