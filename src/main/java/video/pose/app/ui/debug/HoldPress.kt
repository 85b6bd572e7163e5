package video.pose.app.ui.debug

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.withTimeoutOrNull

/** Marks the button held while pressed and calls [onHold] if the press outlasts [holdMs]. */
internal suspend fun PressGestureScope.holdPress(
    offset: Offset,
    holdMs: Long,
    onHold: () -> Unit,
    held: MutableState<Boolean>,
) {
    held.value = true
    // Null only when the timeout expires; a cancelled press gives false, so onHold is skipped.
    val released = withTimeoutOrNull(holdMs) { tryAwaitRelease() }
    held.value = false
    if (released == null) onHold() // still pressed when the timeout ran out
}
