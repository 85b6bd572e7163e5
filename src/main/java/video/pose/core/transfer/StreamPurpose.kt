package video.pose.core.transfer

object StreamPurpose {
    const val DATA = "data"
    const val CHAT = "chat"
    const val CONTROL = "control"

    /**
     * Exact, case-sensitive match that accepts only DATA and CONTROL.
     */
    fun isKnown(purpose: String): Boolean = purpose == DATA || purpose == CONTROL

    /** A purpose only counts as known if it is in [allowed]. */
    fun isKnownFor(purpose: String, allowed: Set<String>): Boolean = purpose in allowed
}
