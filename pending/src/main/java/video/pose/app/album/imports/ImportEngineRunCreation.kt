/*
 * Creates a review album from an import job's good receipts and binds it to the job. Early returns
 * cover a missing stream, no usable receipt, an unfinished transcode and an album already bound,
 * which only gets catchUp. An Imported result is bound only if a fresh read shows the job
 * unchanged, while hard and grader failures go to engine.onIntervalFailed.
 */
package video.pose.app.album.imports

import video.pose.app.album.review.ReviewCreationPort

internal suspend fun runCreation(
    port: ReviewCreationPort, job: ImportJobRow,
    engine: ImportEngine, attempt: String,
) {
    try {
        val streamId = job.streamId ?: return
        // Keeps only receipts with a cloud id and no error, so the later cloudId!! cannot throw.
        val receipts = engine.dao.receiptsPage(job.id, 4).filter { it.cloudId != null && it.error == null }
        if (receipts.isEmpty()) return
        val keys = receipts.map { DeviceGrader.VideoKey(it.cloudId!!, streamId) }
        val name = job.archiveName ?: job.id

        // No album is created while the job still has to convert.
        val ready = engine.dao.get(job.id)
        if (ready?.stage == ImportStage.TRANSCODING.key && ready.inventoryJson == null) return
        val bound = engine.dao.albumFor(failureEpoch = job.failureEpoch, status = job.status, id = job.id)
        if (bound != null) {
            port.catchUp(bound); return
        }

        when (val outcome = port.create(key = job.id, name = name, cloud = keys)) {
            is IntervalOutcome.Imported -> {
                val current = engine.dao.get(job.id)
                // create suspends, so the row is read again: a changed status, a recorded error or
                // a new failureEpoch leaves the album unbound.
                if (current == null || current.status != ImportJobStatus.ACTIVE.key
                    || current.lastError() != null || current.failureEpoch != job.failureEpoch
                ) return
                if (engine.dao.bindAlbum(id = job.id, failureEpoch = job.failureEpoch,
                        status = job.status, albumId = outcome.reviewId) > 0
                ) {
                    engine.onIntervalsReady()
                }
            }

            is IntervalOutcome.Busy -> return

            is IntervalOutcome.HardFailure -> engine.onIntervalFailed(job, outcome.code)

            is IntervalOutcome.Falsified -> {
                // Nothing is bound for falsified keys.
            }

            is IntervalOutcome.GraderFailed -> engine.onIntervalFailed(job, null)

            IntervalOutcome.Success -> Unit
        }
    } catch (_: Throwable) {
        // Best effort: a failed creation is dropped.
    } finally {
        // Runs on every exit, early returns and swallowed throwables included, so attempt never
        // stays in creationWork.
        synchronized(engine.creationWork) { engine.creationWork -= attempt }
    }
}
