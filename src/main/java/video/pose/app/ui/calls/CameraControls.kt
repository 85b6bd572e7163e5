/*
 * Builds a camera-control handle from the lens facing, a send callback and the Camera2 zoom limit,
 * and shares it through a composition local. The chips, focus ring and touch modifier all read
 * that local and do nothing when no handle is provided, so ProvideCameraControl must wrap them.
 * Chip taps and touch gestures call back into the handle to zoom, toggle the torch or focus. State
 * such as zoom, torch and focus is read from the same handle that receives these calls.
 */
package video.pose.app.ui.calls

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlashlightOff
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.ui.FocusSquare
import video.pose.app.ui.HudChip
import video.pose.app.ui.ZoomChips
import video.pose.app.ui.home.RecordModeCopy

/**
 * A null default lets every consumer bail out early when no provider sits above it.
 */
val LocalCameraControl: ProvidableCompositionLocal<CameraControlHandle?> = compositionLocalOf<CameraControlHandle?> { null }

@Composable
fun ProvideCameraControl(
    front: Boolean,
    send: (Int, Float, Float) -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The handle, and the camera query behind maxZoom, is rebuilt only when front or send changes
    // identity.
    val handle = remember(front, send) { CameraControlHandle(front, send, maxZoom(context, front)) }
    CompositionLocalProvider(LocalCameraControl provides handle, content)
}


/**
 * Uses the first camera whose facing matches. Any exception thrown along the way yields 1f.
 */
private fun maxZoom(context: Context, front: Boolean): Float = runCatching {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val lens = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
    val chars = manager.cameraIdList
        .map { manager.getCameraCharacteristics(it) }
        .firstOrNull { it.get(CameraCharacteristics.LENS_FACING) == lens }
    // The zoom ratio range exists only from API 30. Below that, or when its upper bound is null,
    // the max digital zoom value is used instead.
    val fromRatio = if (Build.VERSION.SDK_INT >= 30 && chars != null) {
        chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper
    } else null
    CallCameraMath.maxZoom(fromRatio ?: chars?.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM))
}.getOrDefault(1f)

/**
 * Only back-facing cameras count, since the torch chip is shown only for the back camera. Any
 * exception yields false.
 */
private fun hasFlash(context: Context): Boolean = runCatching {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    manager.cameraIdList
        .map { manager.getCameraCharacteristics(it) }
        .any { it.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK &&
            it.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
}.getOrDefault(false)

@Composable
fun BoxScope.CameraChips(modifier: Modifier = Modifier) {
    val ctl = LocalCameraControl.current ?: return
    val context = LocalContext.current
    // With no keys, the flash query runs once while this composable stays in composition.
    val canTorch = remember { hasFlash(context) } && !ctl.front
    BoxWithConstraints(Modifier.matchParentSize().then(modifier)) {
        // Below 220dp of width, neither the torch chip nor the zoom chips are drawn.
        if (maxWidth < 220.dp) return@BoxWithConstraints
        if (canTorch) {
            HudChip(
                icon = if (ctl.torch) Icons.Rounded.FlashlightOn else Icons.Rounded.FlashlightOff,
                contentDescription = RecordModeCopy.torch(),
                onClick = ctl::toggleTorch,
                selected = ctl.torch,
                modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
            )
        }
        ZoomChips(
            current = CallCameraMath.applied(ctl.zoom, ctl.maxZoom),
            available = true,
            onSelect = { p -> p.zoom?.let { ctl.zoomTo(it) } },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
        )
    }
}

@Composable
fun BoxScope.CameraFocusRing() {
    val ctl = LocalCameraControl.current ?: return
    FocusSquare(ctl.focus, null)
}

@Composable
fun BoxScope.CameraExtras(modifier: Modifier = Modifier) {
    // The focus ring is placed before the chips, so the chips draw above it.
    CameraFocusRing()
    CameraChips(modifier)
}

// Pinch with two or more pointers zooms; a tap that neither moved nor pinched focuses.
fun Modifier.cameraTouch(aspect: Float?, contained: Boolean, enabled: Boolean = true): Modifier = composed {
    val ctl = LocalCameraControl.current
    // An empty Modifier means no touch handling at all.
    if (ctl == null || !enabled) return@composed Modifier
    // These keys restart the gesture loop, so it always uses the current handle, aspect and
    // containment.
    Modifier.pointerInput(ctl, aspect, contained) {
        awaitEachGesture {
            // Passing false starts the gesture even if a child already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var moved = false
            var pinched = false
            var event: PointerEvent
            do {
                event = awaitPointerEvent()
                val pointers = event.changes.count { it.pressed }
                if (pointers >= 2) {
                    pinched = true
                    val factor = event.calculateZoom()
                    // A factor of exactly 1f means no scale change, so no zoom call is made.
                    if (factor != 1f) ctl.zoomTo(CallCameraMath.pinch(ctl.zoom, factor, ctl.maxZoom))
                    // Consuming pinch events keeps other handlers from acting on them.
                    event.changes.forEach { it.consume() }
                } else {
                    val change = event.changes.firstOrNull()
                    // With no change present, the distance is zero, so the pointer does not count
                    // as moved.
                    if ((change?.position ?: down.position).minus(down.position).getDistance() > viewConfiguration.touchSlop) {
                        moved = true
                    }
                }
            } while (event.changes.any { it.pressed })
            // If anything consumed the final event, focus is skipped.
            if (!moved && !pinched && event.changes.none { it.isConsumed }) {
                // Focus uses the down position, not where the finger lifted. A null result ends
                // the gesture without focusing.
                val uv = CallCameraMath.focusInView(
                    down.position.x, down.position.y, size.width.toFloat(), size.height.toFloat(),
                    aspect, contained, ctl.front,
                ) ?: return@awaitEachGesture
                ctl.focusAt(down.position, uv)
            }
        }
    }
}
