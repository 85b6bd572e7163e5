/*
 * Runs a Bluetooth range test through RangeTestController. The user picks a BLE PHY and a role,
 * watches live link tiles while the test runs, then shares the log or starts again.
 * RangeTestScreen builds one controller for each gate and environment pair, disposes it when
 * leaving composition, and collects its state and tiles flows. The state picks one of four bodies:
 * role choice, running, stopping or done. Ending a run takes a held press through HoldButton, and
 * a finished log is shared as a FileProvider URI.
 */
package video.pose.app.ui.debug

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.nearby.rangetest.RangeBlePhy
import video.pose.app.nearby.rangetest.RangeLog
import video.pose.app.nearby.rangetest.RangeTestController
import video.pose.app.nearby.rangetest.RangeTestGate
import video.pose.app.nearby.rangetest.RangeTile
import video.pose.app.ui.KeepScreenOn
import video.pose.app.ui.PermissionState
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.t

@Composable
fun RangeTestScreen(
    environment: RangeTestController.Environment,
    gate: RangeTestGate,
    permissions: PermissionState,
    onBack: () -> Unit,
) {
    // Read here because Done's click lambdas need a Context for the files directory and the share
    // intent, and they cannot read LocalContext themselves.
    val context = LocalContext.current
    // Keyed on gate and environment, so a new pair builds a new controller; the DisposableEffect
    // below is keyed on the controller, so the old one is disposed when that happens.
    val controller = remember(gate, environment) {
        RangeTestController(gate, environment)
    }
    // Releases the controller when the screen leaves composition or the controller is replaced.
    DisposableEffect(controller) { onDispose { controller.dispose() } }
    // Lifecycle-aware collection stops reading the flows while the screen's lifecycle is below
    // STARTED.
    val state by controller.state.collectAsStateWithLifecycle()
    val tiles by controller.tiles.collectAsStateWithLifecycle()
    // Keeps the display awake in every state of this screen, not just while a test runs.
    KeepScreenOn()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeader(t("Range test", "距离测试"), onBack = onBack)
        // The else branch covers every state not matched here, including Preparing and Refused.
        // Both draw the role choice, so its buttons, captions and refusal text appear there.
        when (val current = state) {
            is RangeTestController.State.Running -> Running(current, tiles, controller)
            is RangeTestController.State.Stopping -> Text(
                text = t("Ending the test …", "正在结束测试 …"),
                style = MaterialTheme.typography.titleLarge,
            )
            is RangeTestController.State.Done -> Done(current, context, controller)
            else ->
                RoleChoice(current, environment, permissions, controller)
        }
    }
}

@Composable
private fun RoleChoice(
    state: RangeTestController.State,
    environment: RangeTestController.Environment,
    permissions: PermissionState,
    controller: RangeTestController,
) {
    // Capabilities are read once per environment. If the call throws, this yields null, which
    // hides the summary and leaves Coded PHY disabled.
    val capabilities = remember(environment) {
        runCatching { environment.capabilities() }.getOrNull()
    }
    capabilities?.let { caps ->
            Text(
                text = caps.summary(),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    val preparing = state is RangeTestController.State.Preparing
    // The PHY choice lives only in this composable, so it starts again at ONE_M whenever the role
    // choice re-enters composition.
    var blePhy by remember { mutableStateOf(RangeBlePhy.ONE_M) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Coded PHY is only enabled where the hardware reports support for it.
        RangeBlePhy.entries.forEach { phy ->
            val available = phy == RangeBlePhy.ONE_M || capabilities?.codedPhy == true
            val blePhyLabel = if (phy == RangeBlePhy.ONE_M) "蓝牙1M" else "蓝牙Coded"
            // The selected PHY is drawn as a filled button whose click does nothing; each other
            // PHY is outlined and selects itself on click.
            if (blePhy == phy) {
                Button(
                    onClick = {},
                    enabled = !preparing && available,
                    modifier = Modifier
                        .weight(1f)
                        .height(72.dp),
                ) { Text(blePhyLabel) }
            } else {
                OutlinedButton(
                    onClick = { blePhy = phy },
                    enabled = !preparing && available,
                    modifier = Modifier
                        .weight(1f)
                        .height(72.dp),
                ) { Text(blePhyLabel) }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both role buttons pass the currently selected PHY. They are disabled only while
        // Preparing, so after a refusal the user can try again straight away.
        Button(
            onClick = {
                controller.start(
                    role = RangeLog.Role.BEACON,
                    blePhy = blePhy,
                )
            },
            enabled = !preparing,
            modifier = Modifier
                .weight(1f)
                .height(96.dp),
        ) { Text(t("Recording-control", "蓝牙录制")) }
        Button(
            onClick = {
                controller.start(
                    role = RangeLog.Role.PROBE,
                    blePhy = blePhy,
                )
            },
            enabled = !preparing,
            modifier = Modifier
                .weight(1f)
                .height(96.dp),
        ) { Text(t("Probe", "探测")) }
    }
    // Preparing yields one progress caption; Refused yields two error-coloured lines; any other
    // state yields none.
    roleChoiceCaptions(state).forEach { caption ->
        Text(
            text = caption.text,
            color = if (caption.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // Shown only while some permission is missing. The role buttons are not disabled by missing
    // permissions.
    if (permissions.missing.isNotEmpty()) {
        OutlinedButton(
            onClick = permissions.request,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) { Text(t("Grant permissions", "授予权限")) }
    }
    // Always shown under the role choice, whatever the state.
    Text(
        t(
            "Recording-control Bluetooth stays on; any recording, REC or background standby on this phone ends the test at once",
            "蓝牙录制控制保持开启；本机任何录制、REC 或开启后台待命都会立即结束测试",
        ),
    )
}

// Captions shown under the role buttons: progress while preparing, the reason when refused.
internal fun roleChoiceCaptions(state: RangeTestController.State): List<RoleCaption> = when (state) {
    is RangeTestController.State.Preparing -> listOf(
        RoleCaption("准备中：暂停附近 Talk … / Preparing: pausing Talk nearby …", error = false),
    )
    is RangeTestController.State.Refused -> listOf(
        // The refusal's wording in both languages.
        RoleCaption(state.refusal.caption, error = true),
        RoleCaption(state.refusal.captionEn, error = true),
    )
    else -> emptyList()
}

@Composable
private fun Running(
    state: RangeTestController.State.Running,
    tiles: List<RangeTile>,
    controller: RangeTestController,
) {
    // One bordered tile per entry in the controller's tiles flow, in the order given.
    tiles.forEach { tile -> Tile(tile) }
    // The distance marker and pocket toggle are shown only in the probe role.
    if (state.role == RangeLog.Role.PROBE) {
        ProbeControls(state, controller)
    }
    // Ends the run only after a press held for HoldButton's default 1 000 ms; a short tap does
    // nothing.
    HoldButton(
        label = "结束",
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        onHold = { controller.end() },
    )
}

@Composable
private fun ProbeControls(
    state: RangeTestController.State.Running,
    controller: RangeTestController,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Sends -25 or +25 to controller.marker; the number shown between the buttons comes back
        // from state.marker, not from this row.
        Button(
            onClick = { controller.marker(-25) },
            modifier = Modifier
                .weight(1f)
                .height(72.dp),
        ) { Text("-") }
        // Shows the controller's marker value followed by " m".
        Text(
            text = "${state.marker} m",
            modifier = Modifier
                .weight(1f)
                .padding(top = 16.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Button(
            onClick = { controller.marker(25) },
            modifier = Modifier
                .weight(1f)
                .height(72.dp),
        ) { Text("+") }
    }
    // Sends the opposite of the current pocket flag. The label names the next action: "hold in
    // hand" while pocketed, "put in pocket" otherwise.
    Button(
        onClick = { controller.pocket(!state.pocket) },
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
    ) {
        Text(
            if (state.pocket) "拿在手里" else "放进口袋",
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun Tile(tile: RangeTile) {
    // The tone colours the border and the link-state word.
    val color = when (tile.tone) {
        // Green, amber and red tones map to matching fixed colours for the border and state word.
        RangeTile.Tone.GREEN -> Color(0xFF2E7D32)
        RangeTile.Tone.AMBER -> Color(0xFFF9A825)
        RangeTile.Tone.RED -> Color(0xFFC62828)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, color, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(tile.label, style = MaterialTheme.typography.titleLarge)
            // The same tone colour tints the state word, so the word and the border always agree.
            Text(stateWord(tile.state), color = color, style = MaterialTheme.typography.titleLarge)
        }
        // RSSI prefers the advertisement reading, then the peer reading, then a dash. For example,
        // rssiAdv null and rssiPeer -70 shows "RSSI -70". A missing RTT median also shows a dash.
        Text("RSSI ${tile.rssiAdv ?: tile.rssiPeer ?: "—"} · RTT p50 ${tile.rttP50 ?: "—"} ms · 超时 ${tile.deadlinePct}%")
        // The sample count is always shown against a fixed 3.
        Text("↓ ${kbps(tile.downBps)} · ↑ ${kbps(tile.upBps)} kbps · 样本 ${tile.samples}/3")
        // The note line appears only when the tile carries one, in the error colour.
        tile.note?.let { note -> Text(note, color = MaterialTheme.colorScheme.error) }
    }
}

// The tile's link state as a word, so it is not conveyed by colour alone.
private fun stateWord(state: String): String = when (state) {
    "up" -> "已连"
    "connecting" -> "连接中"
    else -> "断开"
}

/**
 * Divides by 1000 and keeps one decimal, so 12345 becomes "12.3". The format uses the default
 * locale, so the decimal separator may be a comma.
 */
private fun kbps(bps: Int): String = "%.1f".format(bps / 1000.0)

@Composable
private fun Done(
    state: RangeTestController.State.Done,
    context: Context,
    controller: RangeTestController,
) {
    // The end reason is shown only when the Done state carries one.
    state.reason?.let { reason ->
        Text(
            t(
                "Ended: {a}",
                "已结束：{a}",
                "a" to reason,
            ),
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // Warns only when a cleanup result exists and is not released. A missing detail falls back to
    // the "unconfirmed" wording.
    state.cleanup?.let { cleanup ->
        if (!cleanup.isReleased) {
            // The radios were not confirmed closed: shown as an error.
            Text(
                t(
                    "The test's radios were not confirmed closed ({detail}). Restart the app before the next test.",
                    "测试的蓝牙未确认关闭（{detail}）。下次测试前请重启应用。",
                    "detail" to (cleanup.detail ?: t("unconfirmed", "未确认")),
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
    // The log name and share button appear only when the run produced a file name.
    state.fileName?.let { fileName ->
        Text(
            t("Log", "日志") + ": $fileName",
            style = MaterialTheme.typography.titleMedium,
        )
        // The path is resolved at click time: external files dir, then logRoot, then the named
        // file. If getExternalFilesDir returns null, the click does nothing.
        Button(
            onClick = {
                context
                    .getExternalFilesDir(null)
                    ?.let { RangeTestController.logRoot(it) }
                    ?.let { root -> shareRangeLog(context, File(root, fileName)) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
        ) {
            Text(t("Share range log", "分享测距日志"))
        }
    }
    // Always offered on the done screen, whether or not a log or error is shown.
    OutlinedButton(
        onClick = { controller.again() },
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
    ) { Text(t("Again", "再测一次")) }
}

// A button that fires onHold only after being pressed for holdMs; releasing
// earlier does nothing.
@Composable
private fun HoldButton(
    label: String,
    modifier: Modifier = Modifier,
    holdMs: Long = 1_000,
    onHold: () -> Unit,
) {
    // True while a finger is down, which adds " …" to the label as feedback that the hold is
    // counting.
    var held by remember { mutableStateOf(false) }
    // onClick is empty; all behaviour comes from the pointerInput block below.
    Button(
        onClick = {},
        modifier = modifier.pointerInput(Unit) {
            // The press is read on the initial pass, before the button's own click handling sees
            // it. withTimeoutOrNull returns null only when holdMs passes before release, so onHold
            // fires while the finger is still down. A release or a cancelled gesture returns
            // non-null and does nothing.
            awaitEachGesture {
                awaitFirstDown(pass = PointerEventPass.Initial)
                held = true
                // Trace with holdMs 1000: lifting at 400 ms returns true and nothing happens;
                // still pressed at 1000 ms returns null and onHold runs.
                val released = withTimeoutOrNull(holdMs) {
                    waitForUpOrCancellation(PointerEventPass.Initial)
                    true
                }
                // Cleared before onHold runs in either case. awaitEachGesture then waits for every
                // pointer to lift, so one long press fires onHold once.
                held = false
                if (released == null) onHold()
            }
        },
    ) {
        Text(if (held) "$label …" else label, style = MaterialTheme.typography.titleLarge)
    }
}

private fun shareRangeLog(context: Context, file: File) {
    // Any failure, such as a file outside the provider's paths or no app to receive it, is
    // swallowed and nothing is shown.
    runCatching {
        // The authority must match a FileProvider declared with this package name plus
        // ".talkfiles", or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.talkfiles", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            // Marks the log as newline-delimited JSON.
            type = "application/x-ndjson"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A chooser lets the user pick the target app each time, with the share title as its
        // heading.
        context.startActivity(Intent.createChooser(send, t("Share range log", "分享测距日志")))
    }
}
