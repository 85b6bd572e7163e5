package video.pose.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Open state of each fold, keyed by the fold's key.
private val openFolds = mutableStateMapOf<String, Boolean>()

// Lists the calls of an opened fold, followed by a control that closes the fold again.
@Composable
private fun FoldLines(fold: CallTimelineEntry.Fold) {
    // One line per call, in the order fold.calls holds them. An empty list shows only the collapse
    // control.
    fold.calls.forEach { c ->
        val sub = "${clock(c.at)} · ${t("{n} min", "{n} 分钟", "n" to c.minutes)}" +
            " · ${c.starter}"
        Text(
            sub, style = MaterialTheme.typography.bodySmall,
            color = if (c.missed) Pose.recordDot else Pose.textSecondary,
            modifier = Modifier.padding(start = 8.dp, top = 2.dp),
        )
    }
    // Writing false into the snapshot map makes every reader of openFolds recompose, which closes
    // this fold. heightIn sits before clickable so the tap area is at least 32dp tall, and the
    // padding after clickable stays inside that area.
    Text(
        t("Collapse", "收起"), style = MaterialTheme.typography.labelMedium,
        color = Pose.primary,
        modifier = Modifier
            .heightIn(min = 32.dp)
            .clickable(role = Role.Button) { openFolds[fold.key] = false }
            .padding(start = 8.dp, top = 4.dp),
    )
}
