package video.pose.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderReplay

/**
 * The body of one recording card: the camera picker, open, begin, end,
 * close, and the replay of a selected pair — all thumb-height.
 */
@Composable
fun RiderPanel(control: RiderControl, replay: RiderReplay?) {
    val rider by control.view.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Every action button shares this full width and 56 dp minimum height.
    val buttonModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)

    Text(
        text = t("Record with a camera", "用相机录制"),
        style = MaterialTheme.typography.titleLarge,
    )
    // The hint shows only with no cameras and no session, so an empty list during a session stays
    // silent.
    if (rider.cameras.isEmpty() && rider.sessionId == null) {
        Text(
            text = t(
                "No paired camera is Internet-ready or linked over Bluetooth. " +
                    "Without Internet, keep Pose Video open on both phones.",
                "没有已配对的相机可联网，也未通过蓝牙连接。没有互联网时，请在两台手机上保持 Pose Video 打开。",
            ),
        )
    }
    rider.cameras.forEach { camera ->
        OutlinedButton(
            onClick = { control.select(camera.id) },
            modifier = buttonModifier,
            // The picker holds still while a restart is required.
            enabled = !rider.restartRequired,
        ) {
            // Cameras that are not Bluetooth-only get an empty suffix, so their label carries no
            // route.
            val route = if (camera.offlineOnly) {
                t(" · Bluetooth only", " · 仅蓝牙")
            } else {
                ""
            }
            Text(
                if (camera.id == rider.selected) {
                    t(
                        "Camera: {name}{route} (selected)",
                        "相机：{name}{route}（已选）",
                        "name" to camera.name,
                        "route" to route,
                    )
                } else {
                    t("Camera: {name}{route}", "相机：{name}{route}", "name" to camera.name, "route" to route)
                },
            )
        }
    }
    Text(text = rider.status)
    val resultRoute = rider.resultRoute
    if (resultRoute != null) {
        // Names the route the last camera result arrived over.
        Text(
            t(
                "Last camera result arrived over {a}", "上次相机结果经由 {a} 送达", "a" to resultRoute,
            ),
        )
    }
    rider.notice?.let { Text(it) }

    // Whether each action is available is decided by the controller.
    OutlinedButton(
        onClick = { control.open() },
        modifier = buttonModifier,
        enabled = rider.canOpen,
    ) {
        Text(t("Film Action and Baseline", "录制动作和基线"))
    }
    Button(
        onClick = { control.begin() },
        modifier = buttonModifier,
        enabled = rider.canBegin,
    ) {
        Text(t("Begin Action", "开始动作"))
    }
    Button(
        onClick = { control.end() },
        modifier = buttonModifier,
        enabled = rider.canEnd,
    ) {
        Text(t("End Action", "结束动作"))
    }
    OutlinedButton(
        onClick = { control.close() },
        modifier = buttonModifier,
        enabled = rider.canClose,
    ) {
        Text(t("Rebase Camera", "重新校准"))
    }
    OutlinedButton(
        onClick = {
            scope.launch {
                // A null selection starts nothing, and the safe call on replay also covers replay
                // being null when the coroutine runs.
                control.replaySelection()?.let { videos -> replay?.start(videos) }
            }
        },
        modifier = buttonModifier,
        enabled = rider.canReplay && replay != null,
    ) {
        Text(t("Replay Pair", "回放影片对"))
    }
    // Without a replay helper there is no replay area, and the replay button above stays disabled.
    if (replay != null) ReplayArea(replay)
}

/**
 * The replay viewport, the live overlay line, the notice, the muted-sound
 * line, and the check-again and close actions.
 */
@Composable
internal fun ReplayArea(replay: RiderReplay) {
    val rider by replay.view.collectAsStateWithLifecycle()
    // Returning before the effect below means closing the replay also removes that effect, so its
    // onDispose detaches the surface then, not only when the card leaves.
    if (!rider.open) return
    // The players must not keep painting into surfaces that left the
    // composition.
    DisposableEffect(replay) { onDispose { replay.attachSurface(null) } }

    // The viewport is capped at 60% of the window's height, not the slot's.
    val windowDp = with(LocalDensity.current) {
        // containerSize is in pixels; converting it to dp keeps the cap in the same unit as
        // maxWidth.
        LocalWindowInfo.current.containerSize.height.toDp()
    }
    // For example, a window 800 dp tall caps the viewport at 480 dp, however tall the slot is.
    val capHeight = windowDp * 0.6f
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The shared layout helper sizes the box from the measured width,
        // the picture's aspect and the cap.
        val (width, height) = RiderReplay.box(maxWidth, rider.aspect, capHeight)
        if (rider.pictureShown) {
            ReplayPicture(replay, rider.picture, Modifier.size(width.dp, height.dp))
        }
    }
    Text(text = replayCopy(rider))
    rider.live?.let { Text(it) }
    rider.notice?.let { Text(it) }
    // This line appears only while sound is withheld.
    if (rider.soundWithheld) Text(RiderReplay.SILENT)
    // Check again is offered only when the replay state allows it.
    if (rider.canCheckAgain) {
        OutlinedButton(
            onClick = { replay.checkAgain() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) {
            Text(RiderReplay.CHECK_AGAIN)
        }
    }
    Button(
        onClick = { replay.closeReplay() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    ) {
        Text(RiderReplay.CLOSE_REPLAY)
    }
}
