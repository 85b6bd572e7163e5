package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

internal class FrameAdmission(
    val ready: Boolean,
    val entry: Long? = null,
    private val current: () -> Boolean,
) {
    /**
     * current() is evaluated on each call, and only when ready is true.
     */
    fun allows(): Boolean = ready && current()
}

/// View-side admission gate.
///
/// `Modifier.frameAdmission()` gates drawing and pointer input on
/// `FrameAdmission.allows()`, and clears semantics until the admission is
/// ready. Default (no provider in composition): ungated.
internal val LocalFrameAdmission = compositionLocalOf<FrameAdmission?> { null }

@Composable
fun Modifier.frameAdmission(): Modifier {
    // Without a provider, return the modifier unchanged.
    val admission = LocalFrameAdmission.current ?: return this
    // pointerInput(Unit) never restarts, so the loop reads the latest admission through this
    // state, not the first captured one.
    val current = rememberUpdatedState(admission)
    // Draws nothing while blocked.
    return drawWithContent { if (admission.allows()) drawContent() }
        .pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass reaches this node before its children, so consuming here
                    // keeps blocked input from descendants.
                    val pass =
                        awaitPointerEvent(PointerEventPass.Initial)
                    // Swallow input in the initial pass while blocked.
                    if (!current.value.allows()) {
                        pass.changes.forEach { it.consume() }
                    }
                }
            }
        }
        .then(
            if (admission.ready) {
                // Ready: semantics stay untouched.
                Modifier
            } else {
                // Not ready: hide semantics from accessibility services.
                Modifier.clearAndSetSemantics {}
            },
        )
}
