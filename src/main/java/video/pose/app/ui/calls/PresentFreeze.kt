package video.pose.app.ui.calls

/** A freeze handle that runs the registered capture callback, if any. */
class PresentFreeze {
    /**
     * While null, freeze does nothing. Assigning replaces any earlier callback.
     */
    var capture: (() -> Unit)? = null
    fun freeze() {
        // Best-effort: failures from the capture callback are ignored.
        runCatching { capture?.invoke() }
    }
}
