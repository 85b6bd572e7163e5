package video.pose.app.ui.calls

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlipCameraAndroid
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Switch-camera control. The camera count is remembered per [Context], and the control is not
 * shown for a device that reports exactly one camera.
 *
 * The function owns the camera-count guard, the touchable area of [size], the circular disc,
 * glyph, and localized accessibility label. A [discSize] smaller than [size] draws a compact disc
 * in the top-end corner of the touchable area.
 */
@Composable
fun SwitchCameraButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    discSize: Dp = size,
) {
    val context = LocalContext.current
    // Keyed on context so the camera query runs once per context, not on every recomposition.
    val several = remember(context) {
        // Any failure while querying cameras counts as switchable, so the control stays shown
        // rather than vanishing.
        try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cm.cameraIdList.size != 1   // more than one = switchable; none/unknown stays shown
        } catch (e: Throwable) { true }
    }
    // Returning before any layout means the caller's modifier is never applied either, so this
    // takes up no space at all.
    if (!several) return
    val flipLabel = t("Switch camera", "切换摄像头")
    Box(
        modifier = modifier
            .size(size)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = flipLabel },
        contentAlignment = if (discSize < size) Alignment.TopEnd else Alignment.Center
    ) {
        // The 2dp inset applies only to the compact disc, keeping it off the corner edges.
        Box(
            modifier = Modifier
                .padding(if (discSize < size) 2.dp else 0.dp)
                .size(discSize)
                .clip(CircleShape)
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The glyph is 12dp smaller than the disc but never under 12dp: a 36dp disc gives
            // 24dp, a 20dp disc gives 12dp. It has no label because the outer box already
            // announces one.
            Icon(
                imageVector = Icons.Rounded.FlipCameraAndroid,
                contentDescription = null,
                modifier = Modifier.size(maxOf(discSize - 12.dp, 12.dp)),
                tint = Pose.onVideo
            )
        }
    }
}

/** Tap, plus an optional double-tap, with a button a11y role. */
fun Modifier.tapOrDouble(onClick: () -> Unit, onDouble: (() -> Unit)?): Modifier =
    if (onDouble == null) this.clickable(role = Role.Button, onClick = onClick)
    else this.combinedClickable(
        role = Role.Button, onClick = onClick, onDoubleClick = onDouble
    )
