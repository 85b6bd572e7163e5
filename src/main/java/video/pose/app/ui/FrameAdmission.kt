package video.pose.app.ui

internal class FrameAdmission(
    val ready: Boolean,
    val entry: Long? = null,
    private val current: () -> Boolean,
) {
    /**
     * current() is evaluated on each call, and only when ready is true.
     */
    fun allows(): Boolean = ready && current()
}
