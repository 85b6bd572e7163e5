package video.pose.app.ui.calls

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CameraBanner
import video.pose.app.calls.CameraRules
import video.pose.app.calls.CameraState
import video.pose.app.calls.ScreenUi
import video.pose.app.calls.VideoActions
import video.pose.app.calls.VideoUi
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
fun VideoBanners(video: VideoUi, actions: VideoActions) {
    // The permission banner takes precedence, so at most one banner shows and the share banner is
    // hidden until permission is settled.
    if (CameraRules.banner(video.camera) == CameraBanner.PERMISSION) {
        LineBanner(
            text = t("Camera permission needed · Retry",
                "需要摄像头权限 · 重试"),
            action = null, onClick = actions.onCameraPermission,
        )
    } else if (video.screen is ScreenUi.Mine) {
        LineBanner(
            text = t("Presenting your screen", "正在展示屏幕"),
            action = t("Stop", "停止"), onClick = actions.onStopShare,
        )
    }
}

/** A full-width status strip; without an action the whole strip is the tap target. */
@Composable
private fun LineBanner(text: String, action: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pose.Sunken)
            .then(when {
                // With an action, only the button is clickable, so the same onClick never has two
                // overlapping targets.
                action == null -> Modifier.clickable(
                    role = Role.Button, onClick = onClick,
                )
                else -> Modifier
            })
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = Pose.TextPrimary,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
        )
        if (action != null) {
            // The minimum height keeps the button's touch target at least 40dp tall.
            TextButton(onClick = onClick, modifier = Modifier.heightIn(min = 40.dp)) {
                Text(action, color = Pose.Primary)
            }
        }
    }
}

/** Camera toggle disc; what a tap does is decided by [CameraRules.tap]. */
@Composable
internal fun CameraDisc(
    video: VideoUi, isPhone: Boolean, connectionDown: Boolean,
    actions: VideoActions, size: Dp = 56.dp,
) {
    val state = video.camera
    // STARTING counts as on for the icon and selection even though it is never tappable.
    val on = state == CameraState.ON || state == CameraState.STARTING
    // Dimming comes from CameraRules.enabled and is separate from tappable, so the two can
    // disagree.
    val dim = !CameraRules.enabled(state, video.sharing, isPhone)
    val context = LocalContext.current
    // Keyed on state, actions and context so the lambda is rebuilt when any of them changes;
    // otherwise a tap could act on an outdated camera state.
    val onClick: () -> Unit = remember(state, actions, context) {
        {
            when (CameraRules.tap(state)) {
                CameraRules.Tap.TURN_ON -> actions.onCamera(true)
                CameraRules.Tap.TURN_OFF -> actions.onCamera(false)
                CameraRules.Tap.PERMISSION -> actions.onCameraPermission()
                CameraRules.Tap.TOAST -> Toast.makeText(
                    context,
                    t("Camera is on standby · can't turn on video",
                        "相机待命中，无法开启摄像头"),
                    Toast.LENGTH_SHORT,
                ).show()
                CameraRules.Tap.NONE -> Unit
            }
        }
    }
    // Tappability is worked out separately from CameraRules.tap: a dropped connection, sharing on
    // a phone or a STARTING camera blocks taps whatever tap would return.
    val tappable = !connectionDown && !(video.sharing && isPhone) && state != CameraState.STARTING
    Disc(
        icon = if (on) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
        label = t("Camera", "摄像头"),
        selected = on,
        active = tappable,
        description = when {
            on -> t("Camera, on", "摄像头，已开启")
            else -> t("Camera, off", "摄像头，已关闭")
        },
        size = size,
        dim = dim,
        onClick = onClick,
    )
}
