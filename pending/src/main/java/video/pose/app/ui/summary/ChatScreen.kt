package video.pose.app.ui.summary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTarget
import video.pose.app.ui.home.LocalTabChrome
import video.pose.app.ui.theme.Pose

private val AI_WRITTEN = setOf("day_summary", "session_memory", "video_doc", "doc_point")

private val DAY_KINDS = setOf("day_summary", "summary", "session_memory", "memory")

/**
 * The chat screen: header, divider and thread, filling the available space.
 */
@Composable
fun ChatScreen(
    chat: ChatController,
    target: ChatTarget?,
    labels: SummaryLabels,
    doors: ChatDoors,
    modifier: Modifier = Modifier,
) {
    // The hardware back closes the chat.
    BackHandler { chat.close() }

    // Hide the tab chrome while the chat is shown.
    val tabs = LocalTabChrome.current
    // Keyed on the chrome holder, so a new holder is hidden too; onDispose shows it again once the
    // chat leaves composition.
    DisposableEffect(tabs) {
        tabs?.hidden = true
        onDispose { tabs?.hidden = false }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Pose.background),
    ) {
        // Remembered per controller so the header gets the same callback on every recomposition
        // instead of a fresh bound reference.
        val close = remember(chat) { chat::close }
        ChatHeader(target = target, chat = chat, onBack = close, onMemory = doors.openMemory)
        HorizontalDivider(color = Pose.divider)
        // The weight gives the thread all height left after the header and divider.
        ChatThread(
            chat = chat,
            target = target,
            labels = labels,
            doors = doors,
            modifier = Modifier.weight(1f),
            focus = true,
        )
    }
}
