/*
 * Five focus state strings, each value spelled exactly like its constant name.
 */
package video.pose.core.protocol

object CameraFocusState {
    const val FOCUSED = "FOCUSED"
    const val FOCUSING = "FOCUSING"
    const val LOCKED = "LOCKED"
    const val NOT_FOCUSED = "NOT_FOCUSED"
    const val UNSUPPORTED = "UNSUPPORTED"
}
