package video.pose.app.album.review

import kotlinx.coroutines.flow.StateFlow

/** Holds the files of one read attempt until closed; closing runs the release callback. */
class ReviewReadSession(
    val cacheId: String,
    val attempt: ReviewReadAttempt,
    val files: List<ReviewReadFile>,
    val fenced: StateFlow<Boolean>,
    private val release: () -> Unit,
) : AutoCloseable {
    val source: ReviewReadSource get() = attempt.source
    /**
     * Sums over all files, so an empty list gives 0.
     */
    val durationMs: Long get() = files.sumOf { it.durationMs }
    /**
     * Runs the release callback on every call.
     */
    override fun close() = release()
}
