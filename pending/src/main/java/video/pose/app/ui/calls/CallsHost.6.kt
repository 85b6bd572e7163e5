package video.pose.app.ui.calls

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimeline
import video.pose.app.calls.CallsParts
import video.pose.app.calls.ToastKey
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/**
 * Sheet shown when the microphone permission is missing: request it again, open the system
 * settings, or join muted.
 */
@Composable
private fun PermissionSheet(onRetry: () -> Unit, onMuted: () -> Unit, onSettings: () -> Unit, onDismiss: () -> Unit) {
    PoseModalSheet(onDismiss, Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
            Text(t("Microphone permission needed", "需要麦克风权限"), style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            // Each button keeps at least the 48dp touch-target height.
            TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Request permission", "请求权限")) }
            TextButton(onClick = onSettings, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Open system settings", "打开系统设置")) }
            TextButton(onClick = onMuted, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Join muted", "静音加入")) }
        }
    }
}

/**
 * Builds the calls UI model for the open [group]. The group's call history is re-watched whenever
 * [group] or [generation] changes. Returns null when no group is open.
 */
@Composable
fun rememberCallsUi(
    parts: CallsParts,
    starter: CallStarter,
    group: String?,
    generation: Long,
    archived: Boolean,
): CallsUiModel? {
    // These collections and the effect above the early return run on every recomposition, even
    // when no group is open.
    val callState by parts.store.state.collectAsState()
    val session by parts.controller.session.collectAsState()
    val pendingRejoin by parts.controller.rejoin.collectAsState()
    val timeline by parts.history.items.collectAsState()

    // Keyed on both group and generation, so a change to either cancels the running effect and
    // starts a new one. When group becomes null, the old effect is cancelled and nothing new is
    // watched.
    LaunchedEffect(group, generation) {
        if (group != null) parts.history.watch(group, generation)
    }
    // Read before the early return because the recording toast lambda below captures it.
    val context = LocalContext.current
    group ?: return null
    val liveCall = callState.liveIn(group)
    // False when there is no session, or when the session belongs to another group.
    val inThisCall = session?.group == group
    return CallsUiModel(
        liveCall = liveCall,
        inThisCall = inThisCall,
        // Only available when the host exposes a POSE block.
        bubbleVisible = parts.host.poseBlock() != null,
        audioOnlyAvailable = !archived,
        onStart = { starter.start(group, generation, true) },
        onStartAccept = { starter.start(group, generation, false) },
        onMinimize = { parts.controller.minimize(false) },
        onNoDrmRecording = { Toast.makeText(context, toastText(ToastKey.BLOCKED_RECORDING), Toast.LENGTH_SHORT).show() },
        rejoinPending = pendingRejoin == group,
        // The archived history merged with the live call, if any.
        timeline = CallTimeline.build(
            timeline[group].orEmpty(),
            liveCall?.call,
            inThisCall,
        ),
    )
}
