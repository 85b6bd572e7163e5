/*
 * Renders one call-timeline entry in Talk, either as a plain row or, while selecting, as a
 * checkbox row. The caller owns the chosen set and receives every key of the row on each toggle.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.calls.CallTimelineRow
import video.pose.app.ui.calls.CallsUiModel
import video.pose.app.ui.calls.deletableCallIds
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * One local call-record timeline row in Talk. While selecting, the row shows a check circle and
 * toggles all of its deletable call keys at once.
 */
@Composable
internal fun TalkCallItem(
    entry: CallTimelineEntry,
    callsUi: CallsUiModel?,
    selecting: Boolean,
    chosen: Set<String>,
    onToggle: (List<String>) -> Unit,
) {
    // Each deletable id becomes a "call:"-prefixed key, so ids 7 and 9 yield "call:7" and
    // "call:9"; these strings are what chosen is checked against.
    val keys = entry.deletableCallIds().map { "call:$it" }
    // Outside selection, or when the entry has nothing deletable, the row renders with callsUi and
    // cannot be selected.
    if (!selecting || keys.isEmpty()) {
        CallTimelineRow(entry, callsUi)
        return
    }

    // Check circle beside the row, with a transparent overlay that handles the toggle for the whole row.
    val checked = keys.all { it in chosen }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = Pose.gutter),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TalkCheckCircle(checked)
            // The visible row's semantics are cleared so accessibility sees only the overlay;
            // callsUi is passed as null here.
            Box(Modifier.weight(1f).clearAndSetSemantics { }) {
                CallTimelineRow(entry, null)
            }
        }
        // Declared after the Row and sized to the parent, this box sits on top and takes taps.
        // With only "call:7" chosen, checked is false, and a tap still passes both keys to
        // onToggle.
        Box(
            Modifier
                .matchParentSize()
                .toggleable(
                    value = checked,
                    role = Role.Checkbox,
                    onValueChange = { onToggle(keys) },
                )
                .semantics { contentDescription = t("Voice call", "语音通话") },
        )
    }
}
