package video.pose.app.ui.home

data class BackgroundCamera(
    val enabled: Boolean = false,
    val status: BackgroundStatus = BackgroundStatus.INACTIVE_OFF,
    val canRetry: Boolean = false,
    val unsaved: Boolean = false,
    val stopUnconfirmed: Boolean = false,
    val blocked: CameraBlocked? = null,
) {
    /**
     * True only for a safety-state block that cannot be retried.
     */
    val retrySafety: Boolean
        get() = blocked == CameraBlocked.SAFETY_STATE && !canRetry

    /** Standing by: the status is one of the ACTIVE_ ones, which come first. */
    val armed: Boolean
        get() = status < BackgroundStatus.ENABLING
}
