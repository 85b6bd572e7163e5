package video.pose.app.ui.summary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.ui.BarIcon
import video.pose.app.ui.LocalDates
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
private fun DayStepper(
    state: SummaryTabState,
    controller: SummaryTabController,
    onCalendar: () -> Unit
) {
    // With no day selected, the stepper renders nothing.
    val currentDay = state.day ?: return
    val canOlder = controller.canStepOlder(state)
    val canNewer = controller.canStepNewer(state)
    Row(verticalAlignment = Alignment.CenterVertically) {
        BarIcon(
            icon = Icons.Rounded.ChevronLeft,
            label = t("Previous day", "前一天"),
            onClick = { controller.step(-1) },
            enabled = canOlder
        )
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onCalendar),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A provisional day shows no date text, but the Text stays so the column keeps its
                // first line. Tabular figures give every digit the same width, so stepping days
                // doesn't shift the row.
                Text(
                    text = if (currentDay.provisional) "" else stepperLabel(currentDay.date),
                    color = Pose.textPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontFeatureSettings = "tnum"
                    )
                )
                val zoneLabel = dayZoneLabel(currentDay, state.zone)
                if (zoneLabel != null) {
                    // Long zone labels are capped at 160dp and ellipsized rather than widening the
                    // stepper.
                    Text(
                        text = zoneLabel,
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 160.dp)
                    )
                }
            }
            Icon(
                Icons.Rounded.ArrowDropDown,
                contentDescription = t("Pick a day", "选择日期"),
                modifier = Modifier.size(16.dp),
                tint = Pose.textSecondary
            )
        }
        BarIcon(
            icon = Icons.Rounded.ChevronRight,
            label = t("Next day", "后一天"),
            onClick = { controller.step(1) },
            enabled = canNewer
        )
    }
}

/**
 * Unpadded day of month, then the abbreviated weekday name.
 */
private fun stepperLabel(date: LocalDate): String =
    "${LocalDates.format(date, "d")} ${LocalDates.format(date, "EEE")}"
