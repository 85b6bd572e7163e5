package video.pose.app.ui.album

/**
 * Watches one drag loop: remembers the [admission]'s generation at creation and latches
 * [voided] once the admission is no longer ready or its generation has moved.
 */
internal class GestureWatch(private val admission: GestureAdmission) {
    /**
     * Captured once at construction, so create the watch when its loop starts.
     */
    private val token = admission.generation()
    var voided = false
        private set

    /** Sample the gate once. Returns whether the gesture may still end normally; latches the
     *  void the first time the generation moves or the admission is not ready. */
    fun sample(): Boolean {
        // Once voided it stays voided, even if the admission later becomes ready again.
        if (!voided && (!admission.ready() || admission.generation() != token)) voided = true
        return !voided
    }
}
