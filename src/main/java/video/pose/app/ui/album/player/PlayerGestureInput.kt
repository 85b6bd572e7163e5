package video.pose.app.ui.album.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Zoom handling for a player pane. Nothing is detected while trimming; on desktop outside recording
 * the plain transform detector drives [onLegacy], otherwise the shared zoom gesture is used.
 */
internal fun Modifier.playerZoomGestures(
    key: Any,
    cameraId: String,
    trimming: Boolean,
    shared: Boolean,
    recording: Boolean,
    mobile: Boolean,
    focused: Boolean,
    zoomed: () -> Boolean,
    onPreview: (Float, Offset, Offset) -> Unit,
    onEnd: (ZoomGesture?) -> Unit,
    onLegacy: (Float, Offset, Offset) -> Unit,
): Modifier = pointerInput(key, cameraId, trimming, shared, recording, mobile && focused) {
    // Returning here leaves the pane with no gesture handler. Because trimming is a key, toggling
    // it restarts the block.
    if (trimming) return@pointerInput
    // The key uses mobile && focused, so a focus change restarts the detector only on mobile and
    // drops any gesture in progress.
    if (mobile || recording) {
        // `recording` routes to the shared zoom exactly like mobile.
        sharedZoomGestures(zoomed, onPreview, onEnd)
    } else {
        detectTransformGestures { centroid, pan, zoom, _ ->
            onLegacy(zoom, pan, centroid)
        }
    }
}

/**
 * Runs [tap] only when [dismissed] reports that nothing was closed by this click.
 * The click is always reported as handled.
 */
internal fun semanticTapClosesFirst(dismissed: () -> Boolean, tap: () -> Unit): Boolean {
    // dismissed() runs first so that anything it closes is gone before tap decides.
    if (!dismissed()) { tap() }
    return true
}

fun Modifier.playerTapGestures(
    key: Any,
    cameraId: String,
    maximized: Boolean,
    mobile: Boolean,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
    // Asked on each press: whether something outside is open that the next tap should close.
    outsideOpen: () -> Boolean = { false },
    onOutside: () -> Unit = {},
): Modifier = pointerInput(key, cameraId, maximized, "reset") {
    // Set on press; while set, the tap (or double tap) goes to [onOutside] instead.
    var latched = false
    // latched is read at press time, before the tap resolves. A press made while something outside
    // is open only closes it. With onDoubleTap null on mobile, onTap fires without waiting out the
    // double-tap window.
    detectTapGestures(
        onDoubleTap = if (mobile) null else { _: Offset -> if (latched) onOutside() else onDoubleTap() },
        onPress = { latched = outsideOpen() },
        onTap = { if (latched) onOutside() else onTap() },
    )
}
