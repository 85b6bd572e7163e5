/*
 * Integer camera control codes: TORCH is 2, and FOCUS, 3, holds both ZOOM's and TORCH's bits.
 */
package video.pose.app.calls

object CameraControl {
    const val ZOOM = 1
    const val TORCH = 1 shl 1
    const val FOCUS = 3
}
