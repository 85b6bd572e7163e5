/*
 * Draws a two-tab switch that moves a CallTranscript between its chat and transcript panes, and
 * adds the caption mode segments while the transcript is shown. CallPaneHeader reads pane.shown to
 * pick the highlighted tab and writes the choice back through setShown. PaneTab keeps no state:
 * the caller supplies both its on flag and its click handler.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The in-call [Chat | Transcript] switch. [LocalCallTranscript] carries the pane state, and
 * [CallPaneHeader] is the switch row placed above whichever pane is showing.
 */
internal val LocalCallTranscript = compositionLocalOf<CallTranscript?> { null }

/**
 * Reads pane.shown on each recomposition, so the highlighted tab and the mode segments follow
 * whatever setShown stores, and only one of the two tabs is on at any time.
 */
@Composable
internal fun CallPaneHeader(pane: CallTranscript) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The sunken rounded track holds both tabs, and its 2dp padding keeps the selected tab's
        // border inside the track.
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Pose.sunken)
                .padding(2.dp)
        ) {
            PaneTab(
                label = t("Chat", "聊天"),
                on = !pane.shown,
                onClick = remember(pane) { { pane.setShown(false) } }
            )
            PaneTab(
                label = t("Transcript", "转录"),
                on = pane.shown,
                onClick = remember(pane) { { pane.setShown(true) } }
            )
        }
        // Transcript mode segments, shown only while the transcript is selected.
        if (pane.shown) {
            // Passes the current caption mode and its change callback through unchanged, in
            // compact form to fit the 40dp row.
            ModeSegments(pane.captions.mode, pane.captions.onMode, compact = true)
        }
    }
    // The divider is emitted after the Row rather than inside it, so the row's 16dp horizontal
    // padding does not inset it.
    HorizontalDivider(color = Pose.divider)
}

@Composable
private fun PaneTab(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) Pose.selected else Color.Transparent)
            .then(
                if (on) {
                    Modifier.border(
                        2.5.dp,
                        Pose.primary,
                        RoundedCornerShape(
                            8.dp
                        )
                    )
                } else {
                    Modifier
                }
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                selected = on
                role = Role.RadioButton
            }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (on) Pose.textPrimary else Pose.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}
