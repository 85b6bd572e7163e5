/*
 * Renders a scrolling developer screen from the graph's view state. It shows storage and
 * enrollment text, a copyable talk-start trace and camera status lines, and its buttons call
 * straight into the graph for safety stop, sync, Bluetooth reconnect and upload recheck, or into
 * the caller's range-test callback. The pairing panel and the rider panel each appear only when
 * their input is non-null. A dropdown gathers warnings: missing permissions plus the view's
 * current failure. PairingPanel collects the pairing surface's peer flow and reduces each peer's
 * trust and Internet fields to one status line.
 */
package video.pose.app.ui.debug

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.AppGraph
import video.pose.app.chat.ChatStartTrace
import video.pose.app.pairing.ProductionPairingOwner
import video.pose.app.pairing.ProductionPairingSurface
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.PermissionState
import video.pose.app.ui.RiderPanel
import video.pose.app.ui.ScreenHeader

/** Developer status and operations screen. */
@Composable
internal fun StatusScreen(
    graph: AppGraph,
    permissions: PermissionState,
    pairing: ProductionPairingSurface?,
    rider: RiderControl?,
    replay: RiderReplay?,
    onRangeTest: () -> Unit,
    onBack: () -> Unit,
) {
    // The screen recomposes on each emission of graph.view, and collection pauses while the
    // lifecycle is below its active state, so the text reflects the latest view only while the
    // screen is visible.
    val view by graph.view.collectAsStateWithLifecycle()
    // The flag opens the warnings menu. It is cleared on dismiss or by tapping the failure item,
    // but tapping a permission item only calls permissions.request and leaves the menu open.
    var warnings by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeader("Developer", onBack = onBack)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Pose Video", style = MaterialTheme.typography.headlineMedium)
            Box {
                TextButton(
                    onClick = { warnings = true },
                    modifier = Modifier.heightIn(min = 56.dp),
                ) { Text("Warnings") }
                // Lists missing permissions and the current failure, if any.
                DropdownMenu(expanded = warnings, onDismissRequest = { warnings = false }) {
                    permissions.missing.forEach { spec ->
                        DropdownMenuItem(text = { Text(spec.why) }, onClick = permissions.request)
                    }
                    view.failure?.let { failure ->
                        DropdownMenuItem(text = { Text(failure) }, onClick = { warnings = false })
                    }
                }
            }
        }
        Text(view.storage)
        Text(view.enrollment)
        val context = LocalContext.current
        // The trace is captured once and kept across recompositions, so the displayed text does
        // not refresh while the screen stays up. The copy button reads ChatStartTrace.text() again
        // at click time, so the clipboard can hold newer text than what is shown.
        val trace = remember { ChatStartTrace.text() }
        Text("Talk start", style = MaterialTheme.typography.titleLarge)
        // A blank trace is shown as a dash rather than an empty line.
        Text(trace.ifBlank { "—" }, style = MaterialTheme.typography.bodySmall)
        // If getSystemService returns null, the safe call makes the tap copy nothing.
        OutlinedButton(onClick = {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("talk start", ChatStartTrace.text()))
        }, modifier = Modifier.heightIn(min = 56.dp)) { Text("Copy talk start") }
        Text("Camera status", style = MaterialTheme.typography.titleLarge)
        view.statusLines.forEach { Text(it) }
        // When existingCaptureController() returns null, the tap does nothing.
        Button(
            onClick = { graph.existingCaptureController()?.safetyStop() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ) { Text("Safety Stop — release controls", textAlign = TextAlign.Center) }
        OutlinedButton(
            onClick = graph::syncNow,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) { Text("Sync now") }
        OutlinedButton(
            onClick = graph::reconnectBluetooth,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) { Text("Reconnect Bluetooth") }
        OutlinedButton(
            onClick = onRangeTest,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp),
        ) { Text("Run 40 m range test", textAlign = TextAlign.Center) }
        // Recheck is offered only while originals still need attention.
        (view.attentionOriginals ?: 0L).takeIf { it > 0L }?.let {
            // A null count is treated as 0, so for example a count of 3 shows this button while 0
            // or null hides it.
            OutlinedButton(
                onClick = graph::recheckUploads,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            ) { Text("Check for new Google Photos items") }
        }
        pairing?.let { PairingPanel(graph, it) }
        rider?.let { RiderPanel(it, replay) }
        // This duplicates the request action from the warnings menu and appears only while at
        // least one permission is missing.
        if (permissions.missing.isNotEmpty()) {
            OutlinedButton(onClick = permissions.request, modifier = Modifier.heightIn(min = 56.dp)) {
                Text("Ask for required permissions")
            }
        }
        Text("Live preview is unavailable. Replay plays a recording after the camera has uploaded it.")
    }
}

/** Lists each pairing's trust and Internet-access state. */
@Composable
private fun PairingPanel(graph: AppGraph, surface: ProductionPairingSurface) {
    val peers by surface.peers.collectAsStateWithLifecycle()
    Text("Pairings", style = MaterialTheme.typography.titleLarge)
    // The entry key is ignored; only the peer value is rendered.
    peers.forEach { (_, peer) ->
        Text(peer.peer)
        Text(
            when {
                !peer.locallyTrusted -> "Pairing revoked"
                peer.retiring -> "Retiring · no new work; revoked once settled"
                peer.internet == ProductionPairingOwner.Internet.READY ->
                    "Paired · Internet access ready"
                peer.internet == ProductionPairingOwner.Internet.OWN_PROOF_ACCEPTED ->
                    "Paired locally · Waiting for the other phone’s Internet proof"
                else -> "Paired locally · Internet confirmation pending"
            },
        )
    }
    // The button hands pairingAction a lambda that calls opportunity() on whatever it supplies.
    // The list above changes only when the peers flow emits.
    OutlinedButton(
        onClick = { graph.pairingAction { it.opportunity() } },
        modifier = Modifier.heightIn(min = 56.dp),
    ) { Text("Refresh pairing and Internet access") }
}
