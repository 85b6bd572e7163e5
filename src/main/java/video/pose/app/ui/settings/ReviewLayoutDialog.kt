/*
 * Shows a modal dialog for picking a grid or list review layout. The grid flag decides which
 * choice row is flagged selected. A choice reports true for grid or false for list through
 * onChoose, then calls onDismiss. Cancel or a dismiss request only calls onDismiss, leaving the
 * setting unchanged.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
fun ReviewLayoutDialog(grid: Boolean, onChoose: (Boolean) -> Unit, onDismiss: () -> Unit) {
    val s = Pose.surface
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Review layout", "回顾布局")) },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // Tapping a choice picks it and closes the dialog straight away.
                ChoiceRow(t("Grid", "网格"), grid) { onChoose(true); onDismiss() }
                // With !grid here, exactly one of the two rows is flagged selected.
                ChoiceRow(t("List", "列表"), !grid) { onChoose(false); onDismiss() }
            }
        },
        confirmButton = { TextButton(onDismiss, modifier = Modifier.heightIn(min = 44.dp)) { Text(t("Cancel", "取消")) } },
        containerColor = s,
    )
}
