/*
 * Renders a developer view of one DebugSnapshot as a single vertical scroll of cards, and wires
 * the optional callbacks in DebugActions to buttons and a switch. Snapshot fields are only read
 * here. Each nullable action decides whether its control appears, so a host can leave features out
 * by passing null. The five subsystem cards share LinesCard for key/value lists. The log card
 * shows events newest first, while renderLogs builds the copied text in the list's own order.
 */
package video.pose.app.ui.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.KeyValueRow
import video.pose.app.ui.PoseCard
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.formatBytes
import video.pose.app.ui.theme.Pose
import video.pose.core.log.LogEvent

/**
 * Developer screen: device details, radio state, the scheduler's queue, database counts,
 * simulation toggles and the recent log events.
 */
@Composable
fun DebugScreen(snapshot: DebugSnapshot, actions: DebugActions, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Pose.gutter),
        verticalArrangement = Arrangement.spacedBy(Pose.cardGap),
    ) {
        ScreenHeader("Developer", onBack = onBack)

        // The count comes from the snapshot, so with 200 events this reads "the last 200 events",
        // followed by the role as its own sentence.
        Caption("Live radio state, the scheduler's queue and the last ${snapshot.events.size} events. ${snapshot.role}.")

        PoseCard {
            Text("Device", style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            KeyValueRow("name", snapshot.deviceName)
            KeyValueRow("device id", snapshot.deviceId)
            KeyValueRow("short id", snapshot.shortId)
            // sessionId is nullable, and an em dash stands in when there is no session.
            KeyValueRow("session", snapshot.sessionId ?: "—")
            KeyValueRow("storage free", formatBytes(snapshot.storageFreeBytes))
        }

        LinesCard("BLE", snapshot.bleLines)
        LinesCard("LAN", snapshot.lanLines)
        LinesCard("Peers", snapshot.peerLines)
        LinesCard("Capture", snapshot.captureLines)
        LinesCard("Transfers", snapshot.transferLines)

        PoseCard {
            Text("Scheduler queue", style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            // An empty queue shows an explicit "empty" caption so the card is never just a bare
            // title.
            if (snapshot.schedulerQueue.isEmpty()) {
                Caption("empty")
            } else {
                for (line in snapshot.schedulerQueue) {
                    Text(
                        line,
                        fontSize = 12.sp,
                        color = Pose.textSecondary,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }

        PoseCard {
            Text("Database", style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            // Each dbCounts entry is destructured into a label and a count, and rows follow the
            // collection's iteration order.
            for ((key, value) in snapshot.dbCounts) {
                KeyValueRow(key, value.toString())
            }
        }

        // The whole pairing card exists only when a logPairingUri callback is supplied, and that
        // callback is what the button runs.
        actions.logPairingUri?.let { mint ->
            PoseCard {
                Text("Pairing code", style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
                Caption("Mints this device's pairing code and writes it to logcat under `posevideo-pair`. The other phone can be handed it with `adb shell am start -a android.intent.action.VIEW -d '<uri>'`.")
                GhostButton("Log pairing URI", onClick = mint)
                // The URI line appears only once pairingUri is non-null, inside a
                // SelectionContainer so it can be selected by hand.
                actions.pairingUri?.let { uri ->
                    SelectionContainer {
                        Text(uri, fontSize = 11.sp, color = Pose.textSecondary, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        // The Simulate title always shows, even when all three simulate callbacks are null and the
        // card has no controls.
        PoseCard {
            Text("Simulate", style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            actions.simulateDisconnect?.let { GhostButton("Simulate disconnect", onClick = it) }
            actions.simulateReconnect?.let { GhostButton("Simulate reconnect", onClick = it) }
            // The switch row exists only when simulateLowStorage is supplied, and each toggle
            // passes the new Boolean to it.
            actions.simulateLowStorage?.let { set ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the label take the remaining width, which pushes the switch
                    // to the row's end.
                    Text(
                        "Simulate low storage",
                        style = MaterialTheme.typography.bodyLarge,
                        color = Pose.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The checked state comes from actions.lowStorageOn rather than local state,
                    // so the switch only moves once the host reports the new value back.
                    Switch(checked = actions.lowStorageOn, onCheckedChange = set)
                }
            }
        }

        PoseCard {
            Text(
                "Log (${snapshot.events.size})",
                style = MaterialTheme.typography.titleMedium,
                color = Pose.textPrimary,
            )
            // Keying remember on actions and snapshot rebuilds the lambda when either changes. The
            // log text is rendered only when the button is tapped, not on every recomposition.
            val copy = remember(actions, snapshot) { { actions.copyLogs(renderLogs(snapshot.events)) } }
            GhostButton(label = "Copy logs", onClick = copy)

            // heightIn(max = 420.dp) gives this inner vertical scroll a finite height, which it
            // needs because it sits inside the outer verticalScroll column.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Newest first on screen.
                for (event in snapshot.events.asReversed()) {
                    // asReversed is a reversed view of the list, so showing newest first copies
                    // nothing.
                    Text(
                        event.render(),
                        fontSize = 11.sp,
                        color = Pose.textSecondary,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }

        // Leaves 180dp of empty scroll space below the log card.
        Spacer(Modifier.height(180.dp))
    }
}

/**
 * Shared card for one subsystem's key/value pairs: it shows the title, then one row per pair, or a
 * single dash when the list is empty.
 */
@Composable
private fun LinesCard(title: String, lines: List<Pair<String, String>>) {
    PoseCard {
        Text(title, style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
        if (lines.isEmpty()) {
            Caption("—")
        } else {
            for ((key, value) in lines) KeyValueRow(key, value)
        }
    }
}

/**
 * The log as one shareable report: one event per line, prefixed with its timestamp,
 * in the order given.
 */
fun renderLogs(events: List<LogEvent>): String =
    events.joinToString("\n") { "${it.at} ${it.render()}" }
