/*
 * Runs one read attempt that loads and retains a snapshot, resumes copying, and turns every
 * outcome into a cache answer, retiring the attempt once begun.
 */
package video.pose.app.album.review

import java.util.concurrent.CancellationException

/** Retains a channel source's snapshot in the cache; own sources are reported as unavailable. */
internal suspend fun ReviewCacheAuthority.prepareSource(source: ReviewReadSource): ReviewCacheAnswer {
    if (source is ReviewReadSource.Own) return ReviewCacheAnswer.Failed(ReviewReadFailure.UNAVAILABLE)
    // Nullable so finally retires only an attempt that begin actually returned.
    var attempt: ReviewReadAttempt? = null
    return try {
        attempt = begin(source)
        val snapshot = loadSnapshot(source as ReviewReadSource.Channel, attempt)
        val row = retain(snapshot, attempt, true)
        guard(attempt)
        resumeCopyBurst()
        kick()
        guard(attempt)
        // The ready flag is true only when the row state is exactly "READY".
        ReviewCacheAnswer.Retained(row.cacheId, row.state == "READY")
    } catch (cancel: CancellationException) {
        // Rethrown so the generic Exception catch below cannot turn cancellation into INVALID.
        throw cancel
    } catch (failure: ReviewCacheAuthority.Failure) {
        // Only REFUSED also invalidates the source.
        if (failure.reason == ReviewReadFailure.REFUSED) {
            invalidate(ReviewReadInvalidation.Source(source))
        }
        ReviewCacheAnswer.Failed(failure.reason)
    } catch (_: Exception) {
        ReviewCacheAnswer.Failed(ReviewReadFailure.INVALID)
    } finally {
        attempt?.let { retire(it) }
    }
}
