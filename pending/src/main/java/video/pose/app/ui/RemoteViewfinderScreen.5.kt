package video.pose.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.core.protocol.CameraSettingsPayload

@Composable
fun BoxScope.RemoteViewfinderGestures(
    controls: RemoteViewfinderControls,
    remote: RemoteViewfinderControls.View,
    pictureShown: Boolean,
    width: Float,
    height: Float,
) {
    // Tap to focus, long press to lock focus, double tap to focus the centre unlocked,
    // and pinch to zoom. The overlay has the size of the shown picture.
    if (remote.supported != true || !remote.ready || !pictureShown || width <= 0f || height <= 0f) {
        return
    }
    // Last focus point for the ring, and the zoom of a pinch in progress.
    var ring by remember { mutableStateOf<Offset?>(null) }
    var pinch by remember { mutableStateOf<Float?>(null) }
    val latest = rememberUpdatedState(remote)
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the camera state
    // and callback through these holders to get current values.
    val change = rememberUpdatedState(controls::change)
    // A different requested zoom invalidates a pending pinch factor.
    LaunchedEffect(remote.requested?.zoom) {
        pinch = null
    }
    Box(
        modifier = Modifier
            .size(width.dp, height.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { at -> ring = at; change.value(focusPayload(at, size = size, lock = false)) },
                    onLongPress = { at -> ring = at; change.value(focusPayload(at, size = size, lock = true)) },
                    onDoubleTap = { ring = null; change.value(CameraSettingsPayload(null, 0.5f, 0.5f, false)) },
                )
            }
            .pointerInput(Unit) {
                detectTransformGestures { _, _, zoomChange, _ ->
                    if (zoomChange == 1f) return@detectTransformGestures
                    val camera = latest.value
                    val applied = camera.applied
                    // A running pinch builds on its own last value instead of waiting for the
                    // camera to report it back. Otherwise it starts from the requested zoom, then
                    // the applied zoom, then 1. For example, a base of 2 with a zoomChange of 1.5
                    // asks for 3 before clamping.
                    val base = pinch ?: camera.requested?.zoom ?: applied?.zoom ?: 1f
                    val next = clampZoom(base * zoomChange, applied?.zoomMin, applied?.zoomMax)
                    pinch = next
                    change.value(CameraSettingsPayload(zoom = next))
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        ring?.let { FocusRing(it) }
    }
}
