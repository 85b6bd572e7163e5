package video.pose.app.ui.album

/**
 * Holds the handler used to open a call recording for a run entry.
 */
object CallRecordingDoor {
    /** Null while no handler is set. */
    @Volatile
    var open: ((CallRunEntry, String) -> Unit)? = null
}
