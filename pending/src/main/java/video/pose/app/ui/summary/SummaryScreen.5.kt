package video.pose.app.ui.summary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.summary.DaySummaryView
import video.pose.app.summary.SummaryTabState
import video.pose.app.summary.daySummaryDayLabel
import video.pose.app.ui.BarIcon
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Lays out the wide summary header: the day label, an update button and the options icon.
@Composable
private fun WideHeader(
    state: SummaryTabState,
    onUpdate: () -> Unit,
    onMenu: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = Pose.gutter),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Provisional days show no label.
        val label = state.day?.takeIf { !it.provisional }?.daySummaryDayLabel(state.zone).orEmpty()
        // Weight 1 gives the label all leftover width and ellipsizes it, keeping the button and
        // icon at the end.
        Text(label, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
            color = Pose.textPrimary)
        val view = state.presentation.view
        // The update button needs a loaded day, a view other than LITTLE, WAITING, NO_CONTENT or
        // DISABLED, and a page not marked edited. A null page counts as unedited, since only an
        // explicit true hides the button.
        if (state.day != null && view != DaySummaryView.LITTLE && view != DaySummaryView.WAITING &&
            view != DaySummaryView.NO_CONTENT && view != DaySummaryView.DISABLED &&
            state.presentation.page?.edited != true
        ) {
            // Stays shown but disabled while a summary is generating.
            TextButton(onClick = onUpdate, enabled = !state.generating) {
                Text("↻ ${t("Update", "\u66F4\u65B0")}")
            }
        }
        // The options icon is always shown, whatever the day or view state.
        BarIcon(Icons.Rounded.MoreHoriz, t("Summary options", "总结选项"), onMenu)
    }
}
