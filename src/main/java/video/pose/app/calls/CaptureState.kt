package video.pose.app.calls

/**
 * The capture feed's camera phase values.
 */
object CaptureState {
    /**
     * These are plain strings, so a compared phase must match these exact lowercase values.
     */
    const val OFF = "off"
    const val OPENING = "opening"
    const val ON = "on"
    const val CLOSING = "closing"
}
