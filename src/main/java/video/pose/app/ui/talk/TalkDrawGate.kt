/*
 * Draws the given content inside a frame-admission scope and, until ready is true, covers it with
 * an opaque overlay that consumes all pointer input and shows a connecting label. A FrameAdmission
 * built from ready, entry and current is provided to descendants through LocalFrameAdmission, and
 * the content box applies frameAdmission() within that scope.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import video.pose.app.ui.FrameAdmission
import video.pose.app.ui.LocalFrameAdmission
import video.pose.app.ui.frameAdmission
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
fun TalkDrawGate(
    ready: Boolean,
    current: () -> Boolean = { true },
    entry: Long? = null,
    content: @Composable () -> Unit,
) {
    // The provider encloses the whole tree, so the content and frameAdmission() see the same
    // values; by default current always returns true and entry is null.
    CompositionLocalProvider(LocalFrameAdmission provides FrameAdmission(ready, entry, current)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Box(Modifier.fillMaxSize().frameAdmission(), contentAlignment = Alignment.TopStart) {
                content()
            }
            // Drawn after the content in the same Box, the overlay stacks above it.
            if (!ready) {
                // Overlay that swallows every pointer event until the gate is ready.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Pose.background)
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                while (true) {
                                    // Each change is consumed at the Initial pass; the endless
                                    // loop stops only when the pointerInput coroutine is
                                    // cancelled, as when ready turns true and the overlay leaves
                                    // composition.
                                    awaitPointerEvent(PointerEventPass.Initial)
                                        .changes.forEach { it.consume() }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = t("Connecting…", "正在连接…"),
                        color = Pose.textSecondary,
                    )
                }
            }
        }
    }
}
