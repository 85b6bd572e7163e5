package video.pose.app.control

/** True once the state differs from the one already seen. */
internal class KeepConnectedChanged(private val seen: RtmConnectionState) {
    /**
     * Relies on the state's equality, so an equal state never counts as a change.
     */
    operator fun invoke(state: RtmConnectionState): Boolean = state != seen
}
