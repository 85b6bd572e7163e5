package video.pose.app.album.imports

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex
import video.pose.app.service.ImportServiceHost

/** Runs import jobs and publishes their status as [jobs]. */
class ImportEngine(
    private val root: String,
    private val db: PoseV2Database,
    private val mediaIndex: RoomMediaIndex,
    private val device: ImportDevice,
    private val remote: ImportsRemote,
    private val onReady: suspend (Runnable) -> Unit,
    private val onIdle: () -> Unit,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    /** Root of the per-job scratch directories. */
    private val scratchRoot: File,
    private val cacheRoot: File,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onTick: () -> Unit = {},
    internal val requestService: suspend () -> Unit = {},
    private val onError: suspend () -> Unit = {},
    private val onStarted: () -> Unit = {},
    private val onDone: () -> Unit = {},
    /** A fresh random 16-byte token. */
    private val newToken: () -> ByteArray = {
        ByteArray(16).also { SecureRandom().nextBytes(it) }
    },
    private val onFinish: suspend () -> Unit = {},
    private val onMerge: suspend (Runnable) -> Unit = { it.run() },
    /** Gates video conversion: while false, a job about to convert is deferred
     *  unless it was started now. */
    private val conversionAllowed: StateFlow<Boolean> =
        MutableStateFlow(false),
    lightsOut: StateFlow<Boolean> =
        MutableStateFlow(true),
    private val onDeferred: suspend () -> Unit = {},
    /** Optional live review creation; null turns it off. */
    private val reviewCreation: ReviewCreationPort? = null,
    private val onSeen: (List<ImportStatus>) -> Unit = {},
) : ImportServiceHost, ImportPipeline {

    internal val dao: ImportDao get() = db.importDao()

    private val lanes = ConcurrentHashMap<String, Mutex>()
    // Guarded by synchronizing on the set itself.
    internal val creationWork = mutableSetOf<String>()

    private fun scheduleCreation(job: ImportJobRow) {
        val port = reviewCreation ?: return
        // Keyed by job and attempt, as in "abc/2", so a retried job gets its own slot.
        val attempt = "${job.id}/${job.attempt}"
        // At most four creations run at once, one per attempt.
        synchronized(creationWork) {
            // The check and the add share one lock; add returns false for an attempt already
            // running, so a duplicate is refused without taking a slot.
            if (creationWork.size >= 4 || !creationWork.add(attempt)) return
        }
        scope.launch(dispatcher) { runCreation(port, job, this@ImportEngine, attempt) }
    }

    // One mutex per import id, made on first use and kept.
    private fun lane(importId: String) = lanes.getOrPut(importId) { Mutex() }

    private val startedNow = mutableSetOf<String>()

    private val localRevision = MutableStateFlow(0)

    /** Lets a deferred job convert now, then asks for the service and kicks. */
    override suspend fun startNow(importId: String) {
        log("$importId start now")
        // Lets this job pass the conversion gate in deferred.
        startedNow += importId
        localRevision.value++
        requestService()
        kick()
    }

    internal fun convertsNext(job: ImportJobRow): Boolean =
        job.status == ImportJobStatus.ACTIVE.key &&
            ImportStage.ofKey(job.stage) == ImportStage.TRANSCODING &&
            job.inventoryJson == null

    /** A job about to convert waits for the gate unless it was started now. */
    private fun deferred(job: ImportJobRow): Boolean =
        convertsNext(job) && !conversionAllowed.value && job.id !in startedNow

    /** Status of every job, as last published. */
    private val _jobs = MutableStateFlow<List<ImportStatus>>(emptyList())
    override val jobs: StateFlow<List<ImportStatus>> = _jobs

    internal suspend fun publish(rows: List<ImportJobRow>) {
        _jobs.value = rows.map { row -> statusOf(row, receiptCount(row.id)) }
    }

    private fun scratch(id: String) = File(scratchRoot, id)

}

internal suspend fun runCreation(
    port: ReviewCreationPort, job: ImportJobRow,
    engine: ImportEngine, attempt: String,
) {
    try {
        val streamId = job.streamId ?: return
        // Looks at most four receipts, keeping only uploaded ones without an error.
        val receipts = engine.dao.receiptsPage(job.id, 4).filter { it.cloudId != null && it.error == null }
        if (receipts.isEmpty()) return
        val keys = receipts.map { DeviceGrader.VideoKey(it.cloudId!!, streamId) }
        // Falls back to the job id when the job has no archive name.
        val name = job.archiveName ?: job.id

        // No album is created while the job still has to convert.
        val ready = engine.dao.get(job.id)
        if (ready?.stage == ImportStage.TRANSCODING.key && ready.inventoryJson == null) return
        val bound = engine.dao.albumFor(failureEpoch = job.failureEpoch, status = job.status, id = job.id)
        // An album already bound for this epoch is caught up instead of creating a second one.
        if (bound != null) {
            port.catchUp(bound); return
        }

        when (val outcome = port.create(key = job.id, name = name, cloud = keys)) {
            is IntervalOutcome.Imported -> {
                val current = engine.dao.get(job.id)
                // Re-read after create, since the job may have failed, stopped or moved to a new
                // failure epoch meanwhile; then nothing is bound.
                if (current == null || current.status != ImportJobStatus.ACTIVE.key
                    || current.lastError() != null || current.failureEpoch != job.failureEpoch
                ) return
                // Binds only if the row still has this id, epoch and status; zero rows means it
                // changed, so no ready signal.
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
        // Runs on every exit, including the early returns and caught throws, so the slot is freed;
        // otherwise four stuck attempts would block all later creations.
        synchronized(engine.creationWork) { engine.creationWork -= attempt }
    }
}
