package video.pose.app.ui.calls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Which folds are expanded, keyed by fold key.
private val openFolds = mutableStateMapOf<String, Boolean>()

/**
 * One collapsible group of calls. The header names who started the first call and when; the
 * row below shows the kind, count, total minutes and any missed calls, and tapping it toggles
 * the per-call lines.
 */
@Composable
fun CallFoldRow(fold: CallTimelineEntry.Fold) {
    // State lives in the file-level map, so it outlives recomposition and scrolling; a key with no
    // entry counts as collapsed.
    val open = openFolds[fold.key] == true
    // first() throws on an empty list, so a fold must hold at least one call; the header always
    // describes that first call.
    val first = fold.calls.first()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Pose.gutter, vertical = 6.dp)
    ) {
        Text(
            text = "${first.starter} · ${clock(first.at)}",
            style = MaterialTheme.typography.labelSmall,
            color = Pose.textSecondary,
        )
        // Long-press the fold row offers deleting the fold's deletable calls.
        CallDeleteMenu(callIds = deletableCallIds(fold)) { onLong ->
            Row(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .combinedClickable(
                        onClickLabel = null,
                        role = Role.Button,
                        onLongClick = onLong,
                    ) { openFolds[fold.key] = !open },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // With three calls totalling 12 minutes this reads "📞 <kind> ×3 · 12 min total".
                Text(
                    text = "📞 " + t(
                        "{kind} ×{n} · {m} min total",
                        "{kind} ×{n} · 共 {m} 分钟",
                        "kind" to callKind(fold.video),
                        "n" to fold.calls.size,
                        "m" to fold.totalMinutes,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textSecondary,
                )
                // The missed segment appears only when the count is positive, so zero adds nothing
                // to the row.
                if (fold.missed > 0) {
                    Text(
                        text = " · " + t(
                            "{n} missed", "{n} 未接", "n" to fold.missed,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Pose.recordDot,
                    )
                }
                // The chevron is decorative and gives no text to accessibility services.
                Icon(
                    Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    tint = Pose.textSecondary,
                )
            }
        }
        // The per-call lines are composed only while the fold is expanded.
        if (open) FoldLines(fold)
    }
}
