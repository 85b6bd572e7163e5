/*
 * Fixed error-code strings. Each value equals its constant's name, so the wire text matches the
 * Kotlin identifier.
 */
package video.pose.core.protocol

object ErrorCodes {
    const val UNAUTHENTICATED = "UNAUTHENTICATED"
    const val VERSION_MISMATCH = "VERSION_MISMATCH"
    const val BAD_REQUEST = "BAD_REQUEST"
    const val REPLAY = "REPLAY"
    const val BUSY = "BUSY"
    const val NOT_FOUND = "NOT_FOUND"
    const val INTERNAL = "INTERNAL"
}
