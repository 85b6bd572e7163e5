package video.pose.app.album.imports

import androidx.room.withTransaction
import kotlin.math.min
import video.pose.app.album.ClipKey
import video.pose.app.album.review.ReviewCreationAction
import video.pose.app.album.review.ReviewCreationAdmission
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.interval.PoseV2Database
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

/**
 * Coordinates imports. A request becomes a persistent job before any work starts;
 * the job then survives process death.
 */
class ImportEngine : ImportPipeline, ImportServiceHost {
    private val db: PoseV2Database
    private val changed: () -> Unit
    private val reviewCreation: ReviewCreationPort?

    internal val owner: String

    override suspend fun reserve(
        requestId: String,
        importId: String,
        source: ImportSource,
        quality: ImportQuality,
        origin: ImportOrigin,
        channel: String?,
    ): ImportHandle {
        // A failed capture becomes null, which the principal check below rejects whenever a review
        // port is set.
        val reviewAction: ReviewCreationAction? = runCatching { reviewCreation?.capture() }.getOrNull()
        require(importId.isEmpty() || ImportIds.valid(importId)) { "import id" }
        log("reserve: ${importId.ifEmpty { "minted" }}")
        val existing = dao.jobFor(owner, requestId, source.uri.toString())
        // A repeated request for the same owner, request id and URI returns the stored job without
        // scheduling it again.
        if (existing != null) return ImportHandle(existing.id, ClipKey(existing.sessionId, existing.runId), owner)
        val job = db.withTransaction {
            // Look again inside the transaction: another reserve may have stored the job meanwhile.
            val current = dao.jobFor(owner, requestId, source.uri.toString())
            if (current != null) return@withTransaction current
            require(reviewCreation == null || reviewAction?.principal?.deviceId == owner) {
                "creation_source_principal_unavailable"
            }
            val admission: ReviewCreationAdmission? =
                runCatching { reviewCreation?.takeImport(reviewAction, importId) }.getOrNull()
            val minted = mint(requestId, source, quality, origin).let {
                // An admission for this owner fixes the job's id and clip key.
                if (admission != null && admission.key.riderId == owner) {
                    it.copy(
                        id = checkNotNull(admission.importId),
                        sessionId = admission.key.sessionId,
                        runId = admission.key.runId,
                    )
                } else if (importId.isEmpty()) it else it.copy(id = importId)
            }.copy(status = ImportJobStatus.PAUSED.key, channel = channel?.takeIf { it.matches(CHANNEL) })
            // -1 means the row already existed, so the stored job wins and the first-import hook
            // is skipped.
            if (dao.insertIfAbsent(minted) == -1L)
                dao.jobFor(owner, requestId, source.uri.toString())
                    ?: error("import identity lost")
            else {
                reviewCreation?.firstImport(minted, reviewAction, admission)
                minted
            }
        }
        // Runs after commit, also when the transaction found an existing job.
        scheduleCreation(job)
        changed()
        return ImportHandle(job.id, ClipKey(job.sessionId, job.runId), owner)
    }

    companion object {
        private val CHANNEL: Regex
        val RESTART_WORDS: String
            get() = t(
                "Restart the app to continue importing",
                "需要重启应用以继续导入",
            )
        /**
         * Delay doubles from 5 s per try and is capped at 300 s; tried 1 gives 5,000, tried 3
         * gives 20,000, tried 7 would give 320,000 and is cut to 300,000. Tries of 0 or less count
         * as the first.
         */
        internal fun backoffMs(tried: Int): Long = min(5_000L * (1L shl min((tried - 1).coerceAtLeast(0), 10)), 300_000L)
    }
}
