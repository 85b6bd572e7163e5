package video.pose.app.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import video.pose.app.ui.library.refusalLine
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Provides the [LibraryOutbox] to media-library surfaces.
 * Null by default, which hides the sync header.
 */
val LocalLibraryOutbox: ProvidableCompositionLocal<LibraryOutbox?> = staticCompositionLocalOf { null }

/**
 * Shows how many items have not reached the server, as a button that
 * attempts a flush; nothing is shown when nothing is overdue.
 *
 * A failed flush stays on screen beneath the button.
 */
@Composable
fun LibraryOutboxHeader() {
    // Without an outbox, sync or account the header is hidden.
    val outbox = LocalLibraryOutbox.current ?: return
    val sync = outbox.sync ?: return
    val account = outbox.account ?: return
    // Keyed on outbox so a different outbox gets a fresh subscription; starting at 0 keeps the
    // header hidden until the first emission.
    val count by remember(outbox) { sync.overdue(account) }.collectAsState(initial = 0)
    var busy by remember(outbox) { mutableStateOf(false) }
    var failure by remember(outbox) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Once nothing is overdue there is nothing to report; a failure line must
    // not outlive the obligation it described.
    LaunchedEffect(count) { if (count == 0) failure = null }

    if (count <= 0) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Disabled while busy so a second tap cannot start a concurrent flush.
        TextButton(
            enabled = !busy,
            onClick = {
                busy = true
                scope.launch {
                    // flush() returns how many items are still outstanding; any nonzero result
                    // counts as a failure, and the server's refusal text, when present, wins over
                    // the connection message.
                    try {
                        val remaining = sync.flush()
                        failure = when {
                            remaining == 0 -> null
                            else -> sync.lastPushRefusal?.let { refusalLine(it) } ?: t(
                                "No connection to the server. Check the Internet and try again.",
                                "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002",
                            )
                        }
                        // Nudge the sync once the outbox is empty.
                        if (remaining == 0) sync.poke()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope, as when the header leaves
                        // composition, ends the coroutine instead of showing the generic failure
                        // line.
                        throw e
                    } catch (e: Exception) {
                        // Never let an unexpected failure crash the header.
                        failure = t("Couldn't save the change", "\u672a\u80fd\u4fdd\u5b58\u66f4\u6539")
                    } finally {
                        // Runs on every exit path, so the button is re-enabled after success,
                        // failure or cancellation.
                        busy = false
                    }
                }
            },
            modifier = Modifier.heightIn(min = 56.dp),
        ) {
            Text(
                t("Unsynced {n}", "\u672a\u540c\u6b65 {n}", "n" to count),
                color = Pose.warning,
            )
        }
        failure?.let { message -> Text(message, color = Pose.warning) }
    }
}
