package video.pose.app.album.imports

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import video.pose.app.album.review.ReviewCreationAction
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.interval.PoseV2Database
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

class ImportEngine(
    appContext: Context,
    private val db: PoseV2Database,
    private val owner: String,
    private val scope: CoroutineScope,
    io: CoroutineDispatcher,
    private val createSession: SessionCreator,
    private val changed: () -> Unit,
    private val durableChanged: () -> Unit,
    private val resolveMiss: suspend () -> Unit,
    private val quarantine: StateFlow<Boolean>,
    private val propagateCancellation: Boolean,
    private val reviewCreation: ReviewCreationPort?
) : ImportPipeline, ImportServiceHost {
    private val app = appContext.applicationContext
    private val resolver = app.contentResolver
    private val storage = SessionStorage(app)
    private val user = SessionDatabaseHelper.getInstance(app, owner).writableDatabase
    private val processor = AlbumVideoProcessor(app)
    private val recognizer = OnDeviceExerciseRecognizer(app)
    private val jobs = ArrayDeque<ImportJobRow>()
    private var worker: Job? = null
    private var wake = 0
    val dao: ImportDao get() = db.importDao()

    private suspend fun resolveOrCreate(
        requestId: String,
        source: ImportSource,
        quality: ImportQuality,
        origin: ImportOrigin,
        reviewAction: ReviewCreationAction?,
        channel: String?,
        folder: String?
    ): ImportJobRow {
        // Fast path outside the transaction. resolveMiss runs only when no job exists yet for this
        // owner, request and URI.
        dao.jobFor(owner, requestId, source.uri.toString())?.let { return it }
        resolveMiss()
        // Re-check inside the transaction; the second value tells whether the job was newly inserted.
        val (row, fresh) = db.withTransaction {
            dao.jobFor(owner, requestId, source.uri.toString())?.let { return@withTransaction it to false }
            // Throwing here aborts the transaction, so nothing is inserted when the action's
            // device does not match owner.
            require(reviewCreation == null || reviewAction?.principal?.deviceId == owner) {
                "creation_source_principal_unavailable"
            }
            // If takeImport fails, admission is null and the job keeps its freshly minted ids.
            val admission = runCatching { reviewCreation?.takeImport(reviewAction, null) }.getOrNull()
            val minted = mint(requestId, source, quality, origin).copy(channel = channel, folder = folder)
            // Admission ids are adopted only when they belong to this owner.
            val job = if (admission != null && admission.key.riderId == owner) {
                minted.copy(
                    importId = checkNotNull(admission.importId),
                    sessionId = admission.key.sessionId,
                    runId = admission.key.runId
                )
            } else {
                minted
            }
            // -1 means a row with this identity already exists. firstImport then runs only for the
            // inserting caller, in the same transaction.
            if (dao.insertIfAbsent(job) != -1L) {
                reviewCreation?.firstImport(job, reviewAction, admission)
                return@withTransaction job to true
            }
            // Another caller inserted first, so return its row instead.
            val existing = dao.jobFor(owner, requestId, source.uri.toString())
                ?: error("import identity lost")
            existing to false
        }
        // Scheduling and the change signal run after commit, and only once per job.
        if (fresh) {
            scheduleCreation(row)
            changed()
        }
        return row
    }

    override fun observe(importId: String): Flow<ImportStatus?> =
        combine(dao.jobsChanged(owner), quarantine) { _, bad -> bad }
            .map { bad ->
                val job = dao.job(owner, importId)
                when {
                    // Quarantine wins over any job state, even a missing job.
                    bad -> ImportStatus.Failed(videoDamaged, RESTART_WORDS)
                    job == null -> null
                    else -> job.status(storage.sessionDir(job.sessionId))
                }
            }

    companion object {
        internal const val DAMAGED_VIDEO_RETRY_MS = 5_000L
        internal const val MAX_DAMAGED_VIDEO_BACKOFF_MS = 300_000L

        val RESTART_WORDS: String
            get() = t(
                "Restart the app to continue importing",
                "\u9700\u8981\u91cd\u542f\u5e94\u7528\u4ee5\u7ee7\u7eed\u5bfc\u5165"
            )

        // Doubles with each retry, capped.
        internal fun backoffMs(tried: Int): Long {
            // tried 1 gives 5,000 ms, 2 gives 10,000, 6 gives 160,000, and 7 or more caps at
            // 300,000. Zero or negative counts as 1. The shift is clamped to 10, so it stays far
            // below Long overflow.
            val units = tried.minus(1).coerceAtLeast(0).coerceAtMost(10)
            return minOf(DAMAGED_VIDEO_RETRY_MS shl units, MAX_DAMAGED_VIDEO_BACKOFF_MS)
        }

        private const val meaningfulHit = 0.50
        private val plausibleGapMs = 3_000L..20_000L
        private val plausibleCycles = 5..20
        private const val refusedLp = 5.0
        private const val undercallTrips = 2
        private const val commitChunk = 64
        private val ioErrors = setOf("read-failed", "encode-failed", "mux-failed", "muxer-setup-failed")
    }
}
