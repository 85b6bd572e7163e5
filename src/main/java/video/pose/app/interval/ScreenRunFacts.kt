package video.pose.app.interval

/** Facts deciding whether a screen run should end and whether it has settled. */
data class ScreenRunFacts(
    val riderRevision: Long?,
    val cameraStatus: String?,
    val refused: Boolean,
    val commandVersion: Long = 0,
) {
    /**
     * Only a revision above 1 counts; null is treated as 0.
     */
    val endRequested: Boolean
        get() = (riderRevision ?: 0L) > 1L

    val demanded: Boolean
        get() = cameraStatus == "ACCEPTED" || cameraStatus == "PENDING_TIME"

    val shouldEnd: Boolean
        get() = endRequested || refused || cameraStatus != null && !demanded

    /**
     * && binds tighter than ||: settled needs no demand and either a null revision or a requested
     * end with a known camera status.
     */
    val settled: Boolean
        get() = !demanded && (riderRevision == null || endRequested && cameraStatus != null)
}
