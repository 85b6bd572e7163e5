/*
 * Holds string codes naming why a request was refused; each constant's value equals its own name,
 * so a code can be read and compared as plain text.
 */
package video.pose.core.protocol

object RejectReasons {
    const val NOT_SELECTED = "NOT_SELECTED"
    const val LOW_BATTERY = "LOW_BATTERY"
    const val LOW_STORAGE = "LOW_STORAGE"
    const val CAMERA_ERROR = "CAMERA_ERROR"
    const val BUSY = "BUSY"
    const val RUN_CANCELLED = "RUN_CANCELLED"
    const val RUN_OVER = "RUN_OVER"
    const val NOT_IN_SESSION = "NOT_IN_SESSION"
    const val NO_BUFFER = "NO_BUFFER"
    const val BUFFER_EXPIRED = "BUFFER_EXPIRED"
    const val ALREADY_CAPTURED = "ALREADY_CAPTURED"
}
