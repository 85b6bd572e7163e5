package video.pose.app.ui.album

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.app.ui.t

/**
 * Long-press-to-copy for a document line, inside a SelectionContainer.
 *
 * Pointer events are watched on the initial pass and never consumed:
 *  - released or moved past touch slop before `longPressTimeoutMillis` -> do nothing;
 *  - still held after the timeout -> after [SELECTION_SETTLE_MS], pass [copyText] to [onCopy].
 */
@Composable
fun DocSelectable(
    copyText: String,
    onCopy: (String) -> Unit = rememberDocCopy(),
    content: @Composable () -> Unit,
) {
    // Read through updated state so the pointerInput block, keyed only on the timeout, uses the
    // latest text and callback without restarting.
    val currentText by rememberUpdatedState(copyText)
    val currentCopy by rememberUpdatedState(onCopy)
    val longPressTimeout = LocalViewConfiguration.current.longPressTimeoutMillis
    val scope = rememberCoroutineScope()
    SelectionContainer {
        Box(
            modifier = Modifier.pointerInput(longPressTimeout) {
                awaitEachGesture {
                    // Initial pass with requireUnconsumed = false lets this observe the press even
                    // when the selection handling below consumes it.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    val slop = viewConfiguration.touchSlop
                    // Null only if the timeout expires with the pointer still down and within
                    // slop; any break yields true, meaning no long press.
                    val held = withTimeoutOrNull(longPressTimeout) {
                        while (true) {
                            val ev = awaitPointerEvent(PointerEventPass.Initial)
                            val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                            if (!c.pressed || (c.position - down.position).getDistance() > slop) break
                        }
                        true
                    }
                    if (held == null) {
                        // Long press: copy after a short delay; the events are not consumed.
                        scope.launch {
                            delay(SELECTION_SETTLE_MS)
                            currentCopy(currentText)
                        }
                    }
                }
            },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

@Composable
private fun rememberDocCopy(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on context so the callback keeps one identity per context.
    return remember(context) { { t: String -> copyDocText(context, t) } }
}

/** Copy [text] to the clipboard and toast. */
fun copyDocText(context: Context, text: String) {
    // With no clipboard service, nothing is copied but the toast still shows.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(null, text))
    Toast.makeText(context, t("Copied", "已复制"), Toast.LENGTH_SHORT).show()
}

// Delay after a long press before copying, so the selection can settle.
private const val SELECTION_SETTLE_MS = 120L
