/*
 * Stateless helpers over CameraFacts decide whether a size and rate can be recorded, and how
 * rotation maps frames and tap points.
 */

package video.pose.app.media

import android.util.Range
import android.util.Size

/**
 * Whether the camera can record [width] x [height] at [fps]: the sensor size must be one of the
 * encoder sizes, its advertised max fps (30 when unknown) must reach [fps], and the FPS range
 * snapped for [fps] must end exactly at [fps] and start no higher.
 */
fun CameraFacts.records(width: Int, height: Int, fps: Int): Boolean {
    val facts = this
    val size = Camera2CaptureHost.sensorSize(width, height)
    if (size !in facts.encoderSizes) return false
    if (facts.fpsRanges.isEmpty()) return false
    val note = facts.maxFps[size] ?: 30
    if (note < fps) return false
    // The snapped range must end exactly at fps, so for fps 30 a range of 15..30 passes and a
    // range of 30..60 fails.
    return Camera2CaptureHost.snapFpsRange(fps, facts.fpsRanges).let {
        it.upper != null && it.upper == fps && it.lower <= fps
    }
}

/**
 * The rotation that makes a sensor frame upright on the display. Front cameras add the display
 * rotation where back cameras subtract it.
 */
fun CameraFacts.uprightRotation(display: Int): Int {
    val facts = this
    val d = display
    // Adding 360 before the last modulo keeps negative remainders in range: a back sensor at 90
    // with display 270 gives -180, then 180.
    return if (facts.front) ((facts.sensorOrientation + d) % 360 + 360) % 360
    else ((facts.sensorOrientation - d) % 360 + 360) % 360
}

/**
 * A display-space point, as a fraction of the preview, mapped into the frame the encoder
 * records for the given [rotation].
 */
fun focusInEncodedFrame(x: Float, y: Float, rotation: Int): Pair<Float, Float> =
    when (((rotation % 360) + 360) % 360) {
        // Rotation is normalised first, so -90 behaves as 270; at 90 the point (0.2, 0.7) maps to
        // (0.7, 0.8).
        90 -> y to (1f - x)
        180 -> (1f - x) to (1f - y)
        270 -> (1f - y) to x
        else -> x to y
    }
