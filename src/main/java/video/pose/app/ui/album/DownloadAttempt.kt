package video.pose.app.ui.album

// Runs one source's download; a failure is caught and dropped.
internal class DownloadAttempt(
    private val onDownload: (suspend (CompareSource) -> Unit)?,
    private val source: CompareSource,
) {
    suspend operator fun invoke() {
        // A null onDownload makes this a no-op; errors never reach the caller.
        runCatching { onDownload?.invoke(source) }
    }
}
