package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

/**
 * Safety-net recorder: while [active], every viewport read through [readViewport] that differs from
 * the one [recorder] last handled triggers [recordFinal]. When inactive, the recorder is cleared.
 * The latest [readViewport] and [recordFinal] are used without restarting the effect.
 */
@Composable
fun TakeViewportBackstop(active: Boolean, readViewport: () -> PlaybackViewport?, recorder: TakeViewportRecorder, recordFinal: () -> Unit) {
    val currentView by rememberUpdatedState(readViewport)
    val currentFinal by rememberUpdatedState(recordFinal)
    LaunchedEffect(active) {
        // Keyed on active alone. Turning it off cancels collection and clears handled, so the next
        // activation records afresh.
        if (!active) { recorder.clear(); return@LaunchedEffect }
        // snapshotFlow emits only when the read viewport changes. Skip it if the recorder already
        // handled it, so the same viewport is never recorded twice.
        snapshotFlow { currentView() }.collect { shown ->
            if (shown != recorder.handled) currentFinal()
        }
    }
}
