/*
 * Renders a modal sheet whose rows come from shareSheetRows for the host's presenting flag and
 * screenOn. The video row is dropped while host.available is false, and each remaining row gets a
 * label and a danger flag. A tap changes the host's sheet and picker flags, calls openScreen, or
 * ends the room, so the host's state decides what shows next. Dismissing the sheet calls
 * host.closeAll.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.album.WatchRoom
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/** Sheet listing the share actions for the call: video, screen, change video and stop
 * presenting, with the host's refusal shown above them. */
@Composable
fun CallWatchSheet(
    host: CallWatchHost,
    room: WatchRoom?,
    screenOn: Boolean,
    openScreen: () -> Unit,
) {
    // Any dismissal goes through host.closeAll, which is the same call the screen and stop rows
    // make.
    PoseModalSheet(onDismiss = { host.closeAll() }, containerColor = Pose.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The refusal line appears only while host.refusal is non-null, and it sits above the
            // rows.
            host.refusal?.let { refusal ->
                Text(
                    text = refusal,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = Pose.textSecondary,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                )
            }
            // shareSheetRows decides which rows appear and their order; this sheet only filters
            // and draws them.
            shareSheetRows(host.presenting, screenOn)
                // The video row needs an available video.
                .filterNot { it == ShareRow.VIDEO && !host.available }
                .forEach { row ->
                    val (label, danger) = when (row) {
                        ShareRow.VIDEO -> t("Video", "视频") to false
                        ShareRow.SCREEN -> t("Screen", "屏幕") to false
                        // Only the stop row is flagged as danger, so it alone is drawn in the
                        // theme's error colour.
                        ShareRow.STOP -> t("Stop presenting", "停止展示") to true
                        ShareRow.CHANGE -> t("Change video", "换视频") to false
                    }
                    // Each row is at least 56dp tall and clickable across its full width,
                    // announced as a button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(role = Role.Button) {
                                when (row) {
                                    // Swap this sheet for the picker.
                                    ShareRow.VIDEO, ShareRow.CHANGE -> {
                                        // Only these two flags change here and closeAll is not
                                        // called, so the host's other state is left as it is.
                                        host.sheet = false
                                        host.picker = true
                                    }
                                    ShareRow.SCREEN -> {
                                        // The host's sheets are closed before openScreen runs, so
                                        // the screen flow starts with no sheet still open.
                                        host.closeAll()
                                        openScreen()
                                    }
                                    ShareRow.STOP -> {
                                        // With a null room, end is skipped and the tap only closes
                                        // the sheets.
                                        room?.end()
                                        host.closeAll()
                                    }
                                }
                            }
                            .padding(horizontal = 24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = label,
                            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                            color = if (danger) MaterialTheme.colorScheme.error else Pose.textPrimary,
                        )
                    }
                }
        }
    }
}
