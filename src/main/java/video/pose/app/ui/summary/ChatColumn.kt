package video.pose.app.ui.summary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTarget
import video.pose.app.ui.theme.Pose

/** Width of the docked chat column. */
internal val CHAT_COLUMN = 360.dp

/** True when [availableWidth], less the 280 dp rail and the chat column, still leaves at least 560 dp. */
internal fun threeColumns(availableWidth: Dp): Boolean =
    availableWidth - 280.dp - CHAT_COLUMN >= 560.dp

/**
 * The docked chat column: header, divider and the chat thread stacked in a
 * column of [CHAT_COLUMN] width.
 *
 * Also calls [video.pose.app.summary.ChatController.shown] whenever the chat
 * or the target's group changes.
 */
@Composable
internal fun ChatColumn(
    chat: ChatController,
    target: ChatTarget?,
    labels: SummaryLabels,
    doors: ChatDoors,
    modifier: Modifier = Modifier,
) {
    // Keyed on the chat and the target's group only, so a new target in the same group does not
    // call shown() again; a null target keys as a null group.
    LaunchedEffect(chat, target?.group) { chat.shown() }

    Column(
        modifier = modifier
            .width(CHAT_COLUMN)
            .fillMaxHeight()
            .background(Pose.background),
        verticalArrangement = Arrangement.Top,
    ) {
        ChatHeader(target = target, chat = chat, onBack = null, onMemory = doors.openMemory)
        HorizontalDivider(color = Pose.divider)
        ChatThread(
            chat = chat,
            target = target,
            labels = labels,
            doors = doors,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Modal sheet sibling for the narrow-window case (< 3-column chrome): a
 * full-screen dimmed scrim that closes the chat when tapped, with the chat
 * column pinned to the end edge.
 */
@Composable
internal fun ChatSheet(
    chat: ChatController,
    target: ChatTarget?,
    labels: SummaryLabels,
    doors: ChatDoors,
) {
    // While the sheet is composed, system back closes the chat instead of leaving the screen.
    BackHandler { chat.close() }

    Box(Modifier.fillMaxSize()) {
        val interactionSource = remember { MutableInteractionSource() }
        // The scrim is drawn first so the chat column is drawn above it. indication = null means a
        // tap closes the chat with no ripple over the whole screen.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = chat::close,
                ),
        )
        // CenterEnd plus fillMaxHeight pins the column to the end edge at full height.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The divider sits on the start side, between the scrim and the column.
                VerticalDivider(color = Pose.divider)
                Column(
                    modifier = Modifier
                        .width(CHAT_COLUMN)
                        .fillMaxHeight()
                        .background(Pose.background),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Unlike the docked column, which passes null, the sheet gives the header a
                    // dismiss action.
                    ChatHeader(target = target, chat = chat, onBack = chat::close, onMemory = doors.openMemory)
                    HorizontalDivider(color = Pose.divider)
                    // weight(1f) lets the thread take all height left below the header and
                    // divider.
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
        }
    }
}
