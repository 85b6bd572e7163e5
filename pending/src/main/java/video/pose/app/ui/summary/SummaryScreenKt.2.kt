package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.summary.SummaryDay
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.summary.SummaryUndo
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
private fun UndoBar(state: ChatState?, chat: ChatController?, modifier: Modifier) {
    // Nothing is drawn without both an undo offer and a controller.
    val undo = state?.undo ?: return
    val controller = chat ?: return
    // Tell the controller the undo offer has been shown once it has been visible for 8 seconds.
    LaunchedEffect(undo) {
        // Keyed on undo, so a new offer restarts the wait; if the bar leaves composition first,
        // the delay is cancelled and undoShown is not called.
        delay(8_000)
        controller.undoShown(undo)
    }
    // The first padding sits outside the clip and background as a margin; the last pads content
    // inside the rounded bar.
    Row(
        modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Pose.textPrimary)
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            when (undo.kind) {
                SummaryUndo.Kind.RESTORED -> t("Restored", "已恢复")
                SummaryUndo.Kind.REGENERATED -> t("Regenerated", "已重新生成")
            },
            color = Pose.background,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = { controller.undoPage(undo) }) {
            Text(
                t("Undo", "撤销"),
                color = Pose.accent,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * An unedited page, or no page, offers Update.
 */
private fun updateWord(state: SummaryTabState): String =
    if (state.presentation.page?.edited == true) t("Regenerate", "重新生成") else t("Update", "更新")

private fun Modifier.daySwipe(day: SummaryDay?, controller: SummaryTabController): Modifier {
    if (day == null) return this
    // Keying on day.startMs restarts the detector when the day changes, so a drag never carries
    // over between days.
    return pointerInput(day.startMs) {
        // dx is in raw pixels, not dp, and counts only the current drag.
        var dx = 0f
        // A horizontal drag of at least 72 px steps one day: left goes forward, right goes back.
        detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onDragEnd = {
                if (dx <= -72f) controller.step(1)
                else if (dx >= 72f) controller.step(-1)
            },
            onHorizontalDrag = { _, delta -> dx += delta },
        )
    }
}
