package video.pose.app.album

/**
 * Process-wide hook that receives export progress.
 *
 * Null when nothing listens, so nothing reports.
 */
object ExportProgress {
    /**
     * Volatile so a sink set or cleared on one thread is seen by other threads.
     */
    @Volatile var sink: ((Int) -> Unit)? = null
}
