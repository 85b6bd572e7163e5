package video.pose.app.calls

/** String-valued call lifecycle states. */
object CallState {
    /**
     * Plain strings rather than an enum, so comparisons are case-sensitive.
     */
    const val RINGING = "ringing"
    const val ACTIVE = "active"
    const val ENDED = "ended"
}
