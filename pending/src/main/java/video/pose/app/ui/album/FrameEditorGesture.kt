package video.pose.app.ui.album

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Dp
import video.pose.app.album.CropRect

/**
 * The crop editor's touch: one finger grabs a handle of the crop (or the crop itself) and, once it
 * has moved past the touch slop, every move is pushed to [change] as a drag of the starting draft.
 * A second pressed finger, losing the first one or lifting it ends the gesture.
 *
 * With a non-identity calibration the finger is carried back into the base frame before the crop
 * is hit-tested and before the move is measured; the handle targets themselves are compared in the
 * finger's own frame.
 *
 * [now], [calibrationNow] and [change] are read when the touch starts; [change] is read again for
 * every move.
 */
internal suspend fun AwaitPointerEventScope.awaitFrameEdit(
    now: State<Triple<FrameTransform, FrameDraft, Boolean>>,
    calibrationNow: State<CameraDisplayCalibration?>,
    change: State<(FrameDraft) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val (held, start, on) = now.value
    if (!on) return
    var calibration = calibrationNow.value
    // An identity calibration is treated as none, so the plain hit test in the base frame is used.
    if (calibration == null || calibration.isIdentity()) calibration = null
    val reach = Dp(28f).toPx()
    var grab = down.position
    if (calibration != null) grab = calibration.toBase(grab)
    val crop = held.screenRect(start.crop)
    val handle = if (calibration == null) {
        frameHandleAt(grab.x, grab.y, crop, reach)
    } else {
        // Handle targets are found in the finger's own frame, so they are compared with the raw
        // down position rather than grab.
        val nearest = frameHandleTargets(crop, calibration, Dp(8f).toPx())
            .minByOrNull { (it.point - down.position).getDistance() }
        if (nearest != null && (nearest.point - down.position).getDistance() <= reach) {
            nearest.handle
        } else if (calibrationAperture(calibration).contains(down.position) && crop.contains(grab)) {
            FrameHandle.MOVE
        } else {
            null
        }
    }
    if (handle == null) return
    val bounds = held.screenRect(CropRect.WHOLE)
    // An empty frame would make the division below by width or height meaningless.
    if (bounds.width <= 0f || bounds.height <= 0f) return
    var panning = false
    while (true) {
        val flyheels = awaitPointerEvent()
        val pointer = flyheels.changes.firstOrNull { it.id == down.id } ?: return
        if (flyheels.changes.count { it.pressed } > 1) return

        var finger = pointer.position
        if (calibration != null) finger = calibration.toBase(finger)
        // Both points are in the base frame, so the move is measured where the crop lives.
        val moved = finger - grab
        // The slop is measured in the finger's own frame, not the base one.
        if (!panning && (pointer.position - down.position).getDistance() > viewConfiguration.touchSlop) panning = true

        if (panning) {
            pointer.consume()
            // The move is scaled to the 0..1000 range the crop is kept in.
            change.value(
                start.drag(
                    start.crop,
                    handle,
                    moved.x * 1000f / bounds.width,
                    moved.y * 1000f / bounds.height,
                    held.pictureAspect,
                ),
            )
        }
        // A lift still pushes its last move before the gesture ends.
        if (!pointer.pressed) return
    }
}
