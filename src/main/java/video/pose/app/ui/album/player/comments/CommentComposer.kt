package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

val Target = 48.dp

val ComposerSwipeDown = 64.dp

private val ComposerFieldMin = 140.dp

private val ComposerRoomyField = 200.dp

/**
 * Swipe down anywhere on the composer to dismiss the sheet once the downward travel passes
 * [ComposerSwipeDown].
 */
@Composable
private fun Modifier.composerSwipeDownToClose(onClose: () -> Unit): Modifier {
    val swipeDownPx = with(LocalDensity.current) { ComposerSwipeDown.toPx() }
    // Recreate the pointer handler only when its captures change.
    val content = remember(swipeDownPx, onClose) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    // Downs already consumed by children still count, so the swipe works over
                    // buttons and fields.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val slop = viewConfiguration.touchSlop
                    var totalX = 0f
                    var totalY = 0f
                    var cancelled = false
                    while (!cancelled) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        // A child consuming a move, such as a scrolling field, abandons this
                        // gesture.
                        cancelled = change.isConsumed
                        if (cancelled) break
                        if (!change.pressed) {
                            // Dismiss only on a deliberate downward swipe; a plain tap or a barely
                            // vertical flick falls through to the children below.
                            if (totalY > slop && totalY > abs(totalX) && totalY > swipeDownPx) {
                                // Consuming the release keeps children from treating it as a
                                // click.
                                change.consume()
                                onClose()
                            }
                            break
                        }
                        // Only moves before release are summed.
                        totalX += change.position.x - change.previousPosition.x
                        totalY += change.position.y - change.previousPosition.y
                    }
                }
            }
        }
    }
    return pointerInput(onClose, content)
}
