package video.pose.app.album.imports

import video.pose.app.album.ClipKey
import video.pose.app.album.RecordFolders
import video.pose.app.album.review.ReviewCreationAction
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

// This file shows one part of the ImportEngine class: the start flow that resolves
// import jobs for the given sources, checks their status, and requests service work.
// Members used here that are declared in other parts of the class:
//   internal val dao: ImportDao
//   private suspend fun resolveOrCreate(requestId: String, source: ImportSource, quality: ImportQuality, origin: ImportOrigin, reviewAction: ReviewCreationAction?, channel: String?, folder: String?): ImportJobRow
//   fun kick()
//   internal fun log(message: String)
class ImportEngine(
    internal val owner: String,
    internal val requestService: suspend () -> Unit,
    private val requestDrainWork: suspend () -> Unit,
    private val reviewCreation: ReviewCreationPort?,
) : ImportPipeline, ImportServiceHost {

    override suspend fun start(
        requestId: String,
        sources: List<ImportSource>,
        quality: ImportQuality,
        origin: ImportOrigin,
        channel: String?,
        folder: String?,
    ): List<ImportHandle> {
        // A channel that does not match CHANNEL is passed on as null rather than rejected; invalid
        // folders below are treated the same way.
        val bound = channel?.takeIf { it.matches(CHANNEL) }
        // A missing port or a failing capture yields a null action, so starting an import never
        // fails on review setup.
        val reviewAction = runCatching { reviewCreation?.capture() }.getOrNull()
        log("start: ${sources.size} sources, ${quality.key}")
        // Only the first 10 sources get a job and a handle; any beyond that are dropped without
        // error, so callers should not expect one handle per source.
        val rows = sources.take(10).map { source ->
            resolveOrCreate(
                requestId, source, quality, origin, reviewAction,
                bound, folder?.takeIf { RecordFolders.valid(it) },
            )
        }
        val handles = rows.map { row ->
            ImportHandle(row.id, ClipKey(row.sessionId, row.runId), owner)
        }
        // The service is only needed when at least one job is already active.
        val needService = handles.any { dao.job(owner, it.importId)?.status == ImportJobStatus.ACTIVE.key }
        // kick() still runs when no job is active, so queued jobs get picked up without the
        // service.
        if (!needService) { kick(); return handles }
        log("start: service requested for ${handles.size} jobs")
        requestService()
        requestDrainWork()
        kick()
        return handles
    }

    companion object {
        // Assigned in the companion's initializer.
        private val CHANNEL: Regex

        val RESTART_WORDS: String
            get() = t(
                "Restart the app to continue importing",
                "\u9700\u8981\u91cd\u542f\u5e94\u7528\u4ee5\u7ee7\u7eed\u5bfc\u5165",
            )

        // Doubles from 5 s per retry, capped at 5 minutes.
        internal fun backoffMs(tried: Int): Long =
            minOf(5000L shl minOf((tried - 1).coerceAtLeast(0), 10), 300000L)
    }
}
