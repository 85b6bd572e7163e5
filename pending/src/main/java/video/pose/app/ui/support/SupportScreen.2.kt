package video.pose.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.support.SupportController
import video.pose.app.support.SupportUiState
import video.pose.app.ui.BarIcon
import video.pose.app.ui.theme.Pose

// Header bar of the support screen: back icon, title and an options menu.
@Composable
private fun SupportHeader(
    controller: SupportController,
    onBack: () -> Unit,
) {
    // Kept with remember, so the open state survives recomposition but not recreation of the
    // screen.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarIcon(icon = Icons.Rounded.ChevronLeft, desc = SupportCopy.back(), onClick = onBack)
        // Weight 1f lets the title take the spare width, which pushes the options icon to the end
        // of the row.
        Text(
            text = SupportCopy.title(),
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The Box gives DropdownMenu its anchor, so the menu opens at the options icon rather than
        // elsewhere in the row.
        Box {
            BarIcon(
                icon = Icons.Rounded.MoreHoriz,
                desc = SupportCopy.options(),
                onClick = { menu = true },
            )
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each item sets menu to false before calling the controller, so the menu closes
                // whichever action is chosen.
                DropdownMenuItem(
                    text = { Text(SupportCopy.escalate()) },
                    onClick = {
                        menu = false
                        controller.openEscalate()
                    },
                )
                DropdownMenuItem(
                    text = { Text(SupportCopy.clear()) },
                    onClick = {
                        menu = false
                        controller.clear()
                    },
                )
            }
        }
    }
}

// Builds the chat rows: an optional "more" row, the intro, one row per turn,
// and a stage row while a reply is streaming or awaited.
private fun rows(state: SupportUiState, awaiting: Boolean): List<Row> = buildList {
    // The "more" row appears only when state.next is non-null and always sits above the intro.
    if (state.next != null) add(Row.More)
    add(Row.Intro)
    state.turns.forEach { add(Row.Turn(it)) }
    // Only one stage row is added even when a reply is both streaming and awaited, and it always
    // comes last, after every turn.
    if (state.streaming != null || awaiting) add(Row.Stage)
}
