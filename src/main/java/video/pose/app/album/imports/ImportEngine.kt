package video.pose.app.album.imports

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.CopyKey
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t
import androidx.room.withTransaction
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import video.pose.app.album.ClipKey
import video.pose.app.album.RecordFolders
import video.pose.app.album.review.ReviewCreationAction
import kotlin.math.min
import video.pose.app.album.review.ReviewCreationAdmission
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.max
import kotlinx.coroutines.flow.SharedFlow
import kotlin.coroutines.coroutineContext
import video.pose.core.album.ServerDateQuality
import kotlinx.coroutines.flow.flowOf
import video.pose.app.album.review.ReviewImportRegistration
import kotlin.ranges.coerceAtLeast
import android.util.Log
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import video.pose.core.interval.SessionIds
import video.pose.core.util.toHex

class ImportEngine internal constructor(
    internal val owner: String,
    private val db: PoseV2Database,
    private val index: RoomMediaIndex,
    private val device: ImportDevice,
    private val remote: ImportsRemote,
    private val copyRemover: suspend (CopyKey) -> Unit,
    private val cameraBusy: () -> Boolean,
    private val usableBytes: () -> Long,
    private val floorBytes: () -> Long,
    private val scratchRoot: File,
    private val mediaRoot: File,
    private val dispatcher: CoroutineDispatcher,
    internal val wallMs: () -> Long,
    internal val requestService: suspend () -> Unit,
    private val requestDrainWork: suspend () -> Unit,
    private val changed: () -> Unit,
    private val onPublished: () -> Unit,
    private val nonce: () -> ByteArray,
    private val resolveMiss: suspend () -> Unit,
    private val pauseClaim: suspend (String) -> Unit,
    private val quarantine: StateFlow<Boolean>,
    private val conversionAllowed: StateFlow<Boolean>,
    private val requestPowerWork: suspend () -> Unit,
    private val reviewCreation: ReviewCreationPort,
    private val published: (CopyKey) -> Unit,
) : ImportPipeline, ImportServiceHost {
    /**
     * Volatile so a Job assigned on one thread is seen by reads on any other.
     */
    @Volatile private var loop: Job? = null

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope and its other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /** Conflated wake-up signal for the import loop. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    private val lanes = ConcurrentHashMap<String, Mutex>()

    private val stopRequested: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    private val backoffs = ConcurrentHashMap<String, Int>()

    private val publishWork = AtomicBoolean(false)

    internal val creationWork: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    private val startedNow: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    private val localRevision = MutableStateFlow(0)

    internal val powerWorkAsked = AtomicBoolean(false)

    private val _jobs = MutableStateFlow<List<ImportStatus>>(emptyList())

    override val jobs: StateFlow<List<ImportStatus>> = _jobs

    private val waitingLogged = ConcurrentHashMap.newKeySet<String>()

    private val quarantineLogged = java.util.concurrent.atomic.AtomicBoolean(false)

    private val progressWritten = ConcurrentHashMap<String, Int>()

    internal val progressLogged = ConcurrentHashMap<String, Int>()

    companion object {
        const val TAG = "PoseImport"

        const val MAX_SOURCES = 10

        const val MAX_PASSES = 64

        const val TRANSCODE_TRIES = 3

        const val LATER_TRIES = 8

        const val PAUSE_TRIES = 3

        const val RETRY_MS = 30_000L

        // Worked values of backoffMs: try 1 gives 5 000 ms, try 2 gives 10 000, and try 6 gives
        // 160 000. From try 7 (320 000) the cap of 300 000 applies. Tries of 0 or below count as
        // try 1. The shift is capped at 10, so the Long never overflows.
        const val BACKOFF_MAX_MS = 300_000L

        /** Doubles from 5 s per further try, capped at [BACKOFF_MAX_MS]. */
        internal fun backoffMs(tried: Int): Long =
            (5_000L shl (tried - 1).coerceAtLeast(0).coerceAtMost(10)).coerceAtMost(BACKOFF_MAX_MS)

        const val STALL_MS = 600_000L

        const val PROGRESS_STEP = 2

        const val BUSY_POLL_MS = 1_000L

        // A getter rather than a stored value, so t is called again on every read.
        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing", "需要重启应用以继续导入")

        // Accepts 1 to 128 characters of ASCII letters, digits, underscore, dot or hyphen. An
        // empty string never matches.
        private val CHANNEL = Regex("[A-Za-z0-9_.-]{1,128}")
    

        internal const val DAMAGED_VIDEO_RETRY_MS = 5_000L

        internal const val MAX_DAMAGED_VIDEO_BACKOFF_MS = 300_000L

        private const val meaningfulHit = 0.50

        private val plausibleGapMs = 3_000L..20_000L

        private val plausibleCycles = 5..20

        private const val refusedLp = 5.0

        private const val undercallTrips = 2

        private const val commitChunk = 64

        private val ioErrors = setOf("read-failed", "encode-failed", "mux-failed", "muxer-setup-failed")
    

    internal const val MAX_SWEEP_PASS = 64
    }

    init {
        // Recovers unfinished rows that failed on the retired duration limit, each on its own lane.
        scope.launch(dispatcher) {
            // Stays false unless recoverRow sets it, so changed, kick and requestService run only
            // when something was recovered.
            val scanned = Ref.BooleanRef()
            try {
                for (row in dao.unfinished(owner)) {
                    if (row.status != ImportJobStatus.FAILED.key ||
                        !ImportFailure.retiredDurationLimit(row.failure)
                    ) continue
                    // The row's lane is held before the transaction opens, so recovery cannot
                    // interleave with other locked work on that row.
                    val turn = lane(row.id)
                    turn.withLock {
                        db.withTransaction { recoverRow(row, scanned) }
                    }
                }
                if (scanned.element) {
                    changed()
                    kick()
                    // runCatching keeps a failed service request from reaching the outer catch.
                    runCatching { requestService() }
                }
            // Best-effort: failures other than cancellation are ignored.
            } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {}
        }
        // Republishes the displayed jobs whenever rows, quarantine, the conversion gate or the local revision change.
        scope.launch(dispatcher) {
            try {
                // combine emits only after all four sources have emitted once; bumping
                // localRevision re-maps statuses even when rows are unchanged.
                combine(
                    dao.jobsChanged(owner), quarantine, conversionAllowed, localRevision,
                ) { rows, held, converting, _ ->
                    rows.map { row -> statusOf(row, receiptCount(row.id)) }
                }.collect { statuses ->
                    _jobs.value = statuses
                }
            } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {}
        }
        // Reacts to the conversion gate changing after its initial value.
        scope.launch(dispatcher) {
            // drop(1) skips the value current at subscription, so only a later change to open
            // triggers kick.
            conversionAllowed.drop(1).collect { open ->
                if (open && isActive) kick()
            }
        }
    }

    internal val dao: ImportDao get() = db.importDao()

    /** Puts a row that failed on a retired duration limit back to work, as a new attempt. */
    private suspend fun recoverRow(row: ImportJobRow, scanned: Ref.BooleanRef) {
        val live = dao.job(owner, row.id) ?: return
        if (live.status != ImportJobStatus.FAILED.key || !ImportFailure.retiredDurationLimit(live.failure)) return
        dao.put(live.copy(status = ImportJobStatus.ACTIVE.key, attempt = live.attempt + 1, failure = null, changedAtMs = wallMs()))
        scanned.element = true
    }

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
        scope.launch(dispatcher) { CreationJob(port, job, this@ImportEngine, attempt).invoke() }
    }

    // One mutex per import id, made on first use and kept.
    private fun lane(importId: String) = lanes.getOrPut(importId) { Mutex() }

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

    internal suspend fun publish(rows: List<ImportJobRow>) {
        _jobs.value = rows.map { row -> statusOf(row, receiptCount(row.id)) }
    }

    private fun scratch(id: String) = File(scratchRoot, id)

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
        val rows = sources.take(MAX_SOURCES).map { source ->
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
            }.copy(status = ImportJobStatus.PAUSED.key, channelId = channel?.takeIf { it.matches(CHANNEL) })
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
            val minted = mint(requestId, source, quality, origin).copy(channelId = channel, folderId = folder)
            // Admission ids are adopted only when they belong to this owner.
            val job = if (admission != null && admission.key.riderId == owner) {
                minted.copy(
                    id = checkNotNull(admission.importId),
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
                    // Quarantine shows through statusOf's restartRequired.
                    job == null -> null
                    else -> statusOf(job, receiptCount(job.id))
                }
            }

    override suspend fun status(importId: String): ImportStatus? {
        val row = dao.job(owner, importId) ?: return null
        return statusOf(row, receiptCount(row.id))
    }

    override suspend fun cancel(importId: String): Boolean {
        log("$importId cancel requested")
        // Marked before waiting on the lane lock, so work already running can see the stop. It is
        // withdrawn below if the pause does not happen.
        stopRequested += importId
        val label = lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock false
            val stage = ImportStage.ofKey(row.stage) ?: return@withLock false
            // Once enrolling has started, or a delete is pending, the job can no longer be paused.
            if (stage >= ImportStage.ENROLLING || row.status == ImportJobStatus.DELETE_PENDING.key) {
                return@withLock false
            }
            (dao.advance(owner, importId, row.attempt, row.stage, row.stage, ImportJobStatus.PAUSED.key, row.percent, wallMs()) == 1)
                .also { moved -> if (moved) changed() }
        }
        // A failed cancel must not leave a stale stop mark behind.
        if (!label) withdrawStop(importId)
        return label
    }

    override suspend fun resume(importId: String) {
        log("$importId resume")
        lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock
            if (row.status != ImportJobStatus.PAUSED.key) return@withLock
            // The stop mark is cleared only when the row really was paused.
            stopRequested -= importId
            dao.put(row.copy(status = ImportJobStatus.ACTIVE.key, attempt = row.attempt + 1, failure = null, changedAtMs = wallMs()))
            changed()
        }
        // This runs even when no row was resumed.
        requestService()
        kick()
    }

    override suspend fun retry(importId: String) {
        log("$importId retry")
        lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock
            if (row.status == ImportJobStatus.FAILED.key) {
                stopRequested.remove(importId)
                // The trailing slash keeps ids that share a prefix, such as "a1" and "a12", from
                // clearing each other's backoffs.
                backoffs.keys.removeAll { key -> key.startsWith("$importId/") }
                dao.put(
                    row.copy(
                        status = ImportJobStatus.ACTIVE.key,
                        attempt = row.attempt + 1,
                        failure = null,
                        changedAtMs = wallMs(),
                    ),
                )
                // Notified while the lane lock is still held, after the write.
                changed()
            }
        }
        // Runs outside the lock even when the row is missing or not FAILED.
        requestService()
        kick()
    }

    override suspend fun delete(importId: String): Boolean {
        log("$importId delete requested")
        // The stop request is marked before the lane lock is taken.
        stopRequested += importId
        val claimed = lane(importId).withLock {
            val row = dao.job(owner, importId) ?: return@withLock false
            // A row that is already pending counts as claimed, so a repeated delete still returns
            // true.
            if (row.status == ImportJobStatus.DELETE_PENDING.key) {
                true
            } else {
                (dao.claimDelete(owner, importId, wallMs()) == 1).also {
                    if (it) changed()
                }
            }
        }
        if (claimed) {
            // Added again after the claim because a concurrent retry can remove the id from
            // stopRequested between the first mark and the lane lock.
            stopRequested += importId
            requestDrainWork()
            kick()
            return true
        }
        // Nothing was claimed: take back the stop request.
        withdrawStop(importId)
        return false
    }

    override fun start(scope: CoroutineScope, dispatcher: CoroutineDispatcher): Job {
        // An active loop is returned as is, so repeated calls do not start a second worker.
        loop?.takeIf { it.isActive }?.let { return it }
        return scope.launch(dispatcher) {
            while (isActive) {
                val pendingDelay = try {
                    step()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so cancelling the scope ends the loop instead of
                    // being treated as a failure with a 30-second retry.
                    throw error
                } catch (error: Exception) {
                    // Try again after 30 seconds.
                    RETRY_MS
                }
                if (pendingDelay == null) {
                    // No pending deadline: wait until kicked.
                    wake.receive()
                } else {
                    // The 50 ms floor keeps a zero or negative deadline from spinning the loop. A
                    // timeout returns null, which just runs another step.
                    withTimeoutOrNull(pendingDelay.coerceAtLeast(50L)) { wake.receive() }
                }
            }
        }.also { loop = it }
    }

    fun kick() {
        wake.trySend(Unit)
    }

    /** Runs up to 64 passes over the owner's active jobs and returns the
     *  soonest wait in milliseconds, or null when nothing needs a wake.
     *
     *  Per pass: if any job is power-deferred, power work is requested once.
     *  Conversion stages (everything but UPLOADING, skipping deferred jobs)
     *  run one at a time, picked fresh each pass. When none is left, every
     *  uploading job runs one stage under its lane; another pass follows
     *  only if one of them advanced or failed. */
    internal suspend fun step(): Long? {
        // Deletions not yet reconciled: come back within a second.
        var nextDue: Long? = if (reconcileDeletions()) null else 1_000
        var pass = 0
        // The 64-pass cap bounds one call even if stages keep advancing. Reaching it returns the
        // wait gathered so far.
        while (pass < MAX_PASSES) {
        pass += 1
        // Re-read every pass, since running a stage changes the stored stage and status.
        val runnable = dao.unfinished(owner).filter {
            it.status == ImportJobStatus.ACTIVE.key
        }
        if (runnable.isEmpty()) break

        // The flag is cleared again only when the request throws.
        if (runnable.any(::deferred)
            && powerWorkAsked.compareAndSet(false, true)) {
            scope.launch(dispatcher) {
                // Cancellation is rethrown and leaves the flag set.
                try { requestPowerWork() } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    powerWorkAsked.set(false)
                }
            }
        }

        // 1) Conversion work first: stages before REGISTERING win, and
        //    minByOrNull keeps the first of equal keys. UPLOADING is
        //    excluded here.
        val conversion = runnable
            .filter { ImportStage.ofKey(it.stage)
                ?.let { s -> s != ImportStage.UPLOADING } == true }
            .filter { !deferred(it) }
            .minByOrNull { if (ImportStage.ofKey(it.stage)!! < ImportStage.REGISTERING) 0 else 1 }
        if (conversion != null) {
            val mutex = lane(conversion.id)
            mutex.lock()
            // The lane is released in finally, so a throwing stage never keeps it held. The
            // exception then leaves step().
            val result = try {
                runOneStage(conversion.id)
            } finally {
                mutex.unlock()
            }
            when (result) {
                StepResult.Advanced, StepResult.Failed -> {} // fresh pick
                // Waiting or Later ends the step without trying uploads. The result is the earlier
                // of that wait and any reconcile wait.
                StepResult.Waiting -> return minOf(nextDue ?: Long.MAX_VALUE, BUSY_POLL_MS)
                is StepResult.Later -> return minOf(nextDue ?: Long.MAX_VALUE, result.waitMs)
                // NoWork also skips the upload phase for this step.
                StepResult.NoWork -> return nextDue
            }
            continue
        }

        // 2) Upload time: one stage per uploading job, each under its lane.
        var madeProgress = false
        for (job in runnable.filter {
            ImportStage.ofKey(it.stage) == ImportStage.UPLOADING
        }) {
            val mutex = lane(job.id)
            mutex.lock()
            val result = try {
                runOneStage(job.id)
            } finally {
                mutex.unlock()
            }
            when (result) {
                // A failure counts as progress, so the next pass re-reads that job's new status.
                StepResult.Advanced, StepResult.Failed -> madeProgress = true
                // Waiting keeps the caller polling within a second.
                StepResult.Waiting -> nextDue = min(nextDue ?: Long.MAX_VALUE, BUSY_POLL_MS)
                is StepResult.Later -> nextDue = min(nextDue ?: Long.MAX_VALUE, result.waitMs)
                StepResult.NoWork -> {}
            }
        }
        // Nothing progressed: sleep to the soonest time.
        if (!madeProgress) break
        }
        return nextDue
    }



    /**
     * No-UI import step: reconciles deletions, then runs every active job that has reached the
     * registering stage one stage at a time under its lane lock, repeating while a pass makes
     * progress. Returns the earliest wait in milliseconds that is still needed, or `null` when
     * nothing is waiting or backing off.
     */
    internal suspend fun headlessStep(): Long? {
        var soonest: Long? = null
        fun earliest(ms: Long) {
            soonest = minOf(soonest ?: Long.MAX_VALUE, ms)
        }
        // Deletions that could not be reconciled yet are retried after a second.
        if (!reconcileDeletions()) earliest(1_000L)
        repeat(64) { // safety bound against a pathological progress loop
            // Unfinished jobs are fetched again on every pass, so a stage advanced in one pass is
            // seen in the next.
            val hotPass = dao.unfinished(owner)
            val activeStages =
                hotPass
                    .filter { it.status == ImportJobStatus.ACTIVE.key }
                    .filter { ImportStage.ofKey(it.stage)?.let { stage -> stage >= ImportStage.REGISTERING } == true }
            var progressed = false
            for (job in activeStages) {
                // Each job's stage runs under its lane lock, and the unlock sits in finally so an
                // exception from runOneStage leaves the lane free; that exception still leaves
                // this method.
                val mutex = lane(job.id)
                mutex.lock()
                val result =
                    try {
                        runOneStage(job.id)
                    } finally {
                        mutex.unlock()
                    }
                when (result) {
                    // A failed stage also counts as progress, which triggers another pass.
                    StepResult.Advanced, StepResult.Failed -> progressed = true
                    StepResult.Waiting -> earliest(BUSY_POLL_MS)
                    is StepResult.Later -> earliest(result.waitMs)
                    StepResult.NoWork -> {}
                }
            }
            if (!progressed) return soonest // nothing advanced in this pass
        }
        // Reached only when all 64 passes progressed; the result may still be null.
        return soonest
    }

    private suspend fun runOneStage(id: String): StepResult {
        val job = dao.job(owner, id) ?: return StepResult.NoWork
        if (job.status != ImportJobStatus.ACTIVE.key) return StepResult.NoWork
        // An unknown stage key returns Failed directly, without calling fail or scheduleCreation.
        val stage = ImportStage.ofKey(job.stage) ?: return StepResult.Failed
        // Runs before the camera and stop checks, so it also happens for jobs that end up waiting.
        scheduleCreation(job)

        // Uploading only checks its uploads; earlier stages wait while the camera is busy.
        if (stage == ImportStage.UPLOADING) return checkUploads(job)
        if (stage < ImportStage.UPLOADING && cameraBusy()) {
            logWaiting(id, "camera")
            return StepResult.Waiting
        }
        // Stages before enrolling hold while a stop is requested for this job.
        if (stage < ImportStage.ENROLLING && id in stopRequested) {
            logWaiting(id, "stop-signalled")
            return StepResult.Waiting
        }

        val attempt = job.attempt
        // Jobs with an inventory skip straight to copying.
        if (job.inventoryJson != null && stage < ImportStage.PACKAGING) {
            return advance(job, attempt, ImportStage.COPYING)
        }

        val key = "$id/$attempt/$stage"
        // The coroutine's Job backs this stage's stop check.
        val token = coroutineContext[Job] ?: return StepResult.Waiting
        val stop = stopCheck(id, token)
        // Catch order matters: CancellationException must be caught before the Exception
        // catch-all, or cancelling the coroutine would fail the job instead of propagating.
        try {
            val step = when (stage) {
                ImportStage.PREPARING -> preparing(job, attempt, stop)
                ImportStage.TRANSCODING -> transcoding(job, attempt, stop)
                ImportStage.PACKAGING -> packaging(job, attempt, stop)
                ImportStage.COPYING -> copying(job, attempt, stop)
                ImportStage.REGISTERING -> registering(job, attempt)
                ImportStage.ENROLLING -> enrolling(job, attempt)
                ImportStage.PUBLISHING -> publishing(job, attempt)
                ImportStage.UPLOADING, ImportStage.DONE -> StepResult.NoWork
            }
            // Success clears the backoff account for this exact step.
            backoffs.remove(key)
            // The backoff count is cleared on any normal return, including a Waiting or NoWork
            // result from the step.
            return step
        } catch (_: ImportStagePaused) {
            // A pause waits for a later pass, with no backoff and no failure.
            logWaiting(id, "paused")
            return StepResult.Waiting
        } catch (b: ImportStageRefused) {
            // A refused stage fails the job with its reason.
            return fail(job, b.reason)
        } catch (later: ImportStageLater) {
            // merge returns the new count, so the first postponement gives 1. Because the key
            // holds attempt and stage, a new attempt or stage starts counting again from 1.
            val tried = backoffs.merge(key, 1, Int::plus) ?: 1
            logWaiting(id, "later:${later.reason}")
            // After 8 tries and 10 minutes without a change the job counts as stalled;
            // transcoding gives up after 3 tries.
            val reason = later.reason
            // Both conditions must hold: 8 tries alone does not stall a job that changed within
            // the last 10 minutes.
            val stalled = tried >= LATER_TRIES && wallMs() - job.changedAtMs >= STALL_MS
            if ((stage == ImportStage.TRANSCODING && tried >= TRANSCODE_TRIES) || stalled) {
                // A stalled transcoding job gets the "stalled_" prefix, since stalled is checked
                // first.
                return fail(job, if (stalled) "stalled_$reason" else reason)
            }
            // Delay examples: tried 1 gives 5 s, 3 gives 20 s, and from 7 on the 320 s result is
            // capped to 300 s.
            return StepResult.Later(backoffMs(tried))
        } catch (c: CancellationException) {
            // Cancellation propagates; it never fails the job.
            throw c
        } catch (c: Exception) {
            // Only the exception's class name is recorded as the reason.
            return fail(job, c.javaClass.simpleName)
        }
    }

    /**
     * Prepares the source, plans the transcode and checks admission. On success
     * it records the source and plan on the job and moves it on to transcoding.
     */
    private suspend fun preparing(
        job: ImportJobRow,
        attempt: Int,
        stop: () -> Boolean,
    ): StepResult {
        val scratch = scratch(job.id); scratch.mkdirs()
        log("${job.id} preparing")
        val prepared = device.prepare(job, attempt, scratch, stop) { pct ->
            progress(job.id, attempt, pct, ImportStage.PREPARING)
        }
        log(
            "${job.id} prepared: ${prepared.probe.width}x${prepared.probe.height} " +
                "${prepared.probe.durationUs / 1000}ms ${prepared.sourceSizeBytes}b"
        )
        // A missing or unknown quality key falls back to COMPRESS.
        val quality = ImportQuality.ofKey(job.quality) ?: ImportQuality.COMPRESS
        // No plan fits the chosen quality: the job fails.
        val plan = ImportPlan.of(prepared.probe, quality, device::encoderFit) ?: return fail(job, "keep_too_large")
        when (val admission = ImportAdmission.decide(
            prepared.probe, plan, usableBytes.invoke(), floorBytes.invoke(),
            true,
        )) {
            is ImportAdmission.Refused -> return fail(job, admission.reason.code)
            ImportAdmission.Accepted -> Unit
        }
        // The taken date is the job's creation time, marked as import-time quality.
        val put = fenced(job, attempt) { it.copy(
            sourceName = prepared.sourceName,
            sourceSizeBytes = prepared.sourceSizeBytes,
            sourceSha256 = prepared.sourceSha256,
            takenAtMs = it.createdAtMs,
            dateSource = ServerDateQuality.IMPORT_TIME.wire,
            defaultTitle = prepared.defaultTitle,
            probeJson = ImportStored.encode(prepared.probe),
            planJson = ImportStored.encode(plan),
        ) }
        // If the fenced update reports false, the step waits and does not advance to transcoding.
        return if (!put) return StepResult.Waiting else advance(job, attempt, ImportStage.TRANSCODING)
    }

    /**
     * Transcode the source to the job's plan, record the duration, then move on to packaging.
     */
    private suspend fun transcoding(
        job: ImportJobRow,
        attempt: Int,
        stop: () -> Boolean,
    ): StepResult {
        // A probe or plan that cannot be read fails the job rather than retrying.
        val probe = ImportStored.probe(job.probeJson)
            ?: return fail(job, "output_invalid")
        val planJson = ImportStored.plan(job.planJson)
            ?: return fail(job, "output_invalid")

        // Rebuild the plan from the probe and the job's quality. If it differs from the stored plan,
        // the rebuilt plan is written to the row and used.
        val rebuilt = ImportPlan.of(
            probe = probe,
            quality = ImportQuality.ofKey(job.quality) ?: ImportQuality.COMPRESS,
            encoderFit = device::encoderFit,
        ) ?: return fail(job, "output_invalid")
        if (rebuilt != planJson) {
            val aligned = fenced(job, attempt) { it.copy(planJson = ImportStored.encode(rebuilt)) }
            // A refused write stops the step before any transcoding starts.
            if (!aligned) return StepResult.Waiting
        }
        val plan = rebuilt
        log("${job.id} transcoding: ${plan.width}x${plan.height}@${plan.fps.toInt()} ${plan.videoBitsPerSecond}bps")

        val source = scratch(job.id)
        val durationUs = device.transcode(job, attempt, probe, plan, source,
            { progress(job.id, attempt, it) }, stop)
        // Duration and 100 percent are written only after transcode returns.
        val recorded = fenced(job, attempt) { it.copy(durationUs = durationUs, percent = 100) }
        if (!recorded) return StepResult.Waiting

        return advance(job, attempt, ImportStage.PACKAGING)
    }

    /**
     * Freeze the transcoded output and record its inventory, then move on to copying.
     */
    @Throws(ImportPackagingException::class)
    private suspend fun packaging(
        job: ImportJobRow,
        attempt: Int,
        stop: () -> Boolean,
    ): StepResult {
        // A recorded inventory means packaging already finished on an earlier run, so freezing is
        // skipped and the step only advances.
        if (job.inventoryJson != null) return advance(job, attempt, ImportStage.COPYING)
        val plan = ImportStored.plan(job.planJson) ?: return fail(job, "output_invalid")
        val source = scratch(job.id)
        val frozen = device.freeze(job, attempt, plan, source, stop)
        log("${job.id} packaged: ${frozen.assets.size} assets ${frozen.assets.sumOf { it.sizeBytes }}b")
        val recorded = fenced(job, attempt) {
            it.copy(
                inventoryJson = frozen.inventory().encode(),
                outputBytes = frozen.assets.sumOf { a -> a.sizeBytes },
                totalAssets = frozen.assets.size,
                percent = 100,
            )
        }
        // If the write is refused, the scratch files stay in place and nothing is deleted.
        if (!recorded) return StepResult.Waiting
        // The scratch files are no longer needed once the inventory is recorded.
        File(scratch(job.id), "source").delete()
        File(scratch(job.id), "out.mp4").delete()
        File(scratch(job.id), "out.mp4.copy.tmp").delete()
        File(scratch(job.id), "out.mp4.rebase.tmp").delete()
        return advance(job, attempt, ImportStage.COPYING)
    }

    private suspend fun copying(job: ImportJobRow, attempt: Int, stop: () -> Boolean): StepResult {
        val packed = packedOf(job) ?: return fail(job, "output_invalid")
        device.copy(job, packed, stop)
        log("${job.id} copied")
        return advance(job, attempt, ImportStage.REGISTERING)
    }

    private suspend fun registering(job: ImportJobRow, attempt: Int): StepResult {
        val inventory = inventoryOf(job) ?: return fail(job, "output_invalid")
        val registration =
            try {
                // With no creation port, Private is the only outcome, so the job goes to the plain
                // put below.
                reviewCreation?.importRegistration(job) ?: ReviewImportRegistration.Private
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // Any other failure from the creation port is retried later rather than failing
                // the job.
                throw ImportStageLater("creation_unavailable")
            }
        // Creation is not ready for this job yet: schedule it and retry the stage later.
        if (
            registration == ReviewImportRegistration.Pending ||
            (reviewCreation != null && registration == ReviewImportRegistration.Private)
        ) {
            scheduleCreation(job)
            throw ImportStageLater("creation_pending")
        }

        val content = ImportContent.of(job, inventory)
        // Shared sends its header; PrivateBound sends the same call with a null header.
        val answer = when (registration) {
            is ReviewImportRegistration.Shared -> remote.putBound(
                job.id,
                content,
                registration.header,
                registration.attempt,
                job.channelId,
                job.folderId,
            )

            is ReviewImportRegistration.PrivateBound -> remote.putBound(
                job.id,
                content,
                null,
                registration.attempt,
                job.channelId,
                job.folderId,
            )

            else ->
                remote.put(
                    job.id,
                    content,
                    job.channelId,
                    job.folderId,
                )
        }

        when (answer) {
            is ImportAnswer.Ok -> Unit
            is ImportAnswer.Refused -> when (answer.status) {
                // A 404 is retried later as "old_server", while 413 and other refusals fail the
                // job for good.
                404 -> throw ImportStageLater("old_server")
                413 -> return fail(job, "upload_full")
                else -> return fail(job, answer.code ?: "refused")
            }
            // Network unavailability never fails the job; the stage is retried.
            ImportAnswer.Unavailable -> throw ImportStageLater("network")
        }
        log("${job.id} registered")
        return advance(job, attempt, ImportStage.ENROLLING)
    }

    private suspend fun enrolling(job: ImportJobRow, attempt: Int): StepResult {
        val inventory = inventoryOf(job) ?: return fail(job, "output_invalid")
        val ok = index.enrollWhole(
            stream = inventory.streamDescriptor(), tracks = inventory.trackDescriptors(), assets = inventory.sealedAssets(),
            endMs = inventory.durationUs / 1_000, preempted = { cameraBusy() },
            // Enrollment goes on only while the row is still ACTIVE at this
            // attempt and the camera journal holds no active intervals.
            guard = {
                val still = dao.job(owner, job.id)
                still != null && still.status == ImportJobStatus.ACTIVE.key && still.attempt == attempt && !db.cameraJournalDao().hasActiveIntervals(owner)
            },
        )
        // A deferred enrollment is not a failure; the job stays at this stage and is tried again.
        if (!ok) {
            logWaiting(job.id, "enrollment-deferred")
            return StepResult.Waiting
        }
        log("${job.id} enrolled: ${inventory.sealedAssets().size} assets")
        return advance(job, attempt, ImportStage.UPLOADING)
    }

    @Throws(ImportStageLater::class)
    private suspend fun publishing(job: ImportJobRow, attempt: Int): StepResult = when (val answer = remote.publish(job.id, job.channelId, job.folderId)) {
        is ImportAnswer.Ok -> {
            // The row is written as DONE only if the fenced edit still matches this attempt, so
            // the listeners below fire only after that write landed.
            val done = fenced(job, attempt) {
                it.copy(
                    stage = ImportStage.DONE.key,
                    status = ImportJobStatus.ACTIVE.key,
                    percent = 100,
                    failure = null,
                    changedAtMs = wallMs(),
                )
            }
            if (done) {
                clearWaiting(job.id)
                log("${job.id} published")
                // Listener errors are swallowed so they cannot undo or fail a publish that is
                // already recorded.
                runCatching { onPublished() }
                runCatching { published(CopyKey(owner, job.sessionId, job.runId, owner)) }
            }
            // "Waiting" is also the answer when the row moved under us and the
            // fenced write did not land
            if (done) StepResult.Advanced else StepResult.Waiting
        }

        // Not found, not verified yet, or the run is taken: try again later
        // instead of failing the job.
        is ImportAnswer.Refused -> when {
            answer.status == 404 ||
                answer.code == "import_not_verified" ||
                answer.code == "import_run_taken" -> throw ImportStageLater("publish_wait")
            else -> fail(job, answer.code ?: "publish_refused")
        }
        // Network trouble is retried later rather than failing the job.
        ImportAnswer.Unavailable -> throw ImportStageLater("network")
    }

    /**
     * Moves the job on to publishing once every asset has a receipt; until then
     * records the receipt count as the job's progress when it changed.
     */
    private suspend fun checkUploads(job: ImportJobRow): StepResult {
        val total = job.totalAssets
        // A job with no assets never reaches publishing from here.
        if (total <= 0) return StepResult.NoWork
        val done = receiptCount(job.id)
        return when {
            done >= total -> advance(job, job.attempt, ImportStage.PUBLISHING)
            // Progress is written only when the count changed, and the write is keyed by the job's
            // attempt and stage.
            done != job.percent -> {
                dao.advanceProgress(owner, job.id, job.attempt, job.stage, done, wallMs())
                StepResult.NoWork
            }
            else -> StepResult.NoWork
        }
    }

    // --- Deletion ------------------------------------------------------------------

    // Reconciles every tombstone under its job's lane. Returns false if any deletion
    // is still unfinished.
    private suspend fun reconcileDeletions(): Boolean {
        var allGone = true
        // Each tombstone is handled under its own lane lock, and a failed one does not stop the
        // loop, so the remaining tombstones are still tried.
        for (tombstone in dao.tombstones(owner)) lane(tombstone.id).withLock {
            if (!reconcileDeletion(tombstone)) allGone = false
        }
        return allGone
    }

    private suspend fun reconcileDeletion(job: ImportJobRow): Boolean {
        // An unrecognised stage key falls back to PREPARING.
        val stage = ImportStage.ofKey(job.stage) ?: ImportStage.PREPARING
        // Jobs short of REGISTERING skip the remote delete.
        if (stage >= ImportStage.REGISTERING) {
            when (val answer = remote.delete(job.id)) {
                is ImportAnswer.Ok -> Unit
                // A 404 or an archived channel counts as already deleted; any other
                // refusal leaves the deletion unfinished.
                is ImportAnswer.Refused -> if (answer.status != 404 && answer.code != "channel_archived") return false
                // Returning false keeps the tombstone row, so a later pass retries the deletion.
                ImportAnswer.Unavailable -> return false
            }
        }
        // A job already in the media index keeps its local files and row.
        if (index.indexed(job.id)) return true
        copyRemover(CopyKey(owner, job.sessionId, job.runId, owner))
        // Only assets whose inventory names this job are removed: each track's init plus its
        // parts.
        inventoryOf(job)?.takeIf { it.streamId == job.id }?.tracks
            ?.flatMap { listOf(it.init) + it.parts }
            ?.forEach { asset -> File(mediaRoot, asset.relativePath).delete() }
        scratch(job.id).deleteRecursively()
        // The row goes last, so an exception in the file cleanup above leaves the tombstone for a
        // later pass.
        dao.delete(owner, job.id)
        // With the row gone, the per-job entries in both maps are dropped too.
        stopRequested.remove(job.id)
        lanes.remove(job.id)
        changed()
        return true
    }

    // --- What ClipWorker asks ----------------------------------------------------------

    // True while this clip's run has an import job that is not done yet.
    suspend fun holdsBack(key: ClipKey): Boolean {
        val row = dao.jobOfRun(owner, key.sessionId, key.runId) ?: return false
        // A stored stage other than DONE's key, including an unknown one, still holds the clip
        // back.
        return row.stage != ImportStage.DONE.key
    }

    // True if an unfinished job short of REGISTERING is neither pending deletion nor
    // deferred, and is not an active job while the loop is running.
    suspend fun owesConversion(): Boolean = dao.unfinished(owner).any { row ->
        val stage = ImportStage.ofKey(row.stage) ?: return@any false
        // A null loop also counts as not running here.
        stage < ImportStage.REGISTERING
            && row.status != ImportJobStatus.DELETE_PENDING.key
            && !deferred(row)
            && (row.status != ImportJobStatus.ACTIVE.key || loop?.isActive != true)
    }

    // True while an active job is still short of REGISTERING and not deferred.
    override suspend fun serviceWorkRemaining(): Boolean =
        dao.unfinished(owner).any { row ->
            row.status == ImportJobStatus.ACTIVE.key
                && ImportStage.ofKey(row.stage)?.let { it < ImportStage.REGISTERING } == true
                && !deferred(row)
        }

    override suspend fun handOffToWorker() {
        requestDrainWork()
    }

    override suspend fun pauseAll() {
        for (job in dao.unfinished(owner)) {
            if (job.status != ImportJobStatus.ACTIVE.key) continue
            // Jobs whose stage is unknown are paused as well; only enrolling and later stages are left running.
            val stage = ImportStage.ofKey(job.stage)
            if (stage != null && stage >= ImportStage.ENROLLING) continue
            // The stop mark is set before the row is paused, and is withdrawn below if the pause
            // never takes.
            stopRequested += job.id
            pauseClaim(job.id)
            if (!pauseCurrent(job.id)) withdrawStop(job.id) else log("${job.id} paused: ${job.stage}")
        }
        changed()
    }

    private suspend fun pauseCurrent(id: String): Boolean {
        // Rereads the job on each try and returns false at once if it is gone, no longer ACTIVE,
        // has an unknown stage or has reached ENROLLING.
        repeat(PAUSE_TRIES) {
            val job = dao.job(owner, id) ?: return false
            if (job.status != ImportJobStatus.ACTIVE.key) return false
            val stage = ImportStage.ofKey(job.stage) ?: return false
            if (stage >= ImportStage.ENROLLING) return false
            // Only a result of 1 counts as paused. Any other result retries, with at most three
            // attempts in all.
            if (dao.advance(owner, id, job.attempt, job.stage, job.stage, ImportJobStatus.PAUSED.key,
                    job.percent, wallMs()) == 1) return true
        }
        return false
    }

    private suspend fun withdrawStop(id: String) {
        // A job already pending deletion keeps its stop mark even though the pause failed.
        if (dao.job(owner, id)?.status != ImportJobStatus.DELETE_PENDING.key) stopRequested -= id
    }

    // Runs publishDue in the background, at most one run at a time; failures other than
    // cancellation are ignored.
    fun publishOwed() {
        if (!publishWork.compareAndSet(false, true)) return
        scope.launch(dispatcher) {
            try {
                publishDue()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the scope can stop the run, and the finally block
                // still clears the flag.
                throw error
            } catch (e: Exception) {
            } finally {
                publishWork.set(false)
            }
        }
    }

    // Reconciles deletions, then publishes. Returns false only when reconcileDeletions
    // reported true and publishDue reported false.
    suspend fun publishOwedNow(): Boolean {
        val settled = reconcileDeletions()
        val published = publishDue()
        return published || !settled
    }


  // Sweep over the due jobs, bounded to MAX_SWEEP_PASS passes: each pass collects the due rows and
  // steps each one under its own lane. Returns whether any job was left waiting.
  private suspend fun publishDue(): Boolean {
    var idled = false; var pass = 0
    // After MAX_SWEEP_PASS passes the loop ends and returns the idle flag, even if jobs were still
    // moving.
    while (pass++ < MAX_SWEEP_PASS) {
      // Only active jobs whose stage lies between REGISTERING (inclusive) and DONE (exclusive).
      val due = dao.unfinished(owner)
        .filter { it.status == ImportJobStatus.ACTIVE.key }
        .filter { ImportStage.ofKey(it.stage)?.let { s -> s >= ImportStage.REGISTERING && s < ImportStage.DONE } == true }
      var moved = false
      for (d in due) {
        // Each job is stepped while holding its lane lock.
        when (lane(d.id).withLock { runOneStage(d.id) }) {
          // A failure also changes the set of due rows, so it earns another pass, just like an
          // advance.
          StepResult.Advanced, StepResult.Failed -> moved = true
          StepResult.Waiting -> idled = true
          is StepResult.Later -> idled = true   // still counts as pending work
          StepResult.NoWork -> Unit
        }
      }
      if (!moved) return idled    // nothing moved this pass; stop without another round
    }
    return idled
  }

  // One attempted move to [next]. [attempt] is carried straight into the guarded write, so a write
  // that matches no row reports Waiting and leaves the stage unchanged.
  private suspend fun advance(job: ImportJobRow, attempt: Int, next: ImportStage): StepResult {
    val moved = dao.advance(owner, job.id, attempt, job.stage, next.key, ImportJobStatus.ACTIVE.key, 0, wallMs())
    // Only exactly one updated row means the guarded write landed; zero means the attempt or stage
    // no longer matched.
    if (moved == 1) {
      clearWaiting(job.id)
      // Progress entries for this job are dropped once its stage changes, so the next stage
      // records progress from scratch.
      progressWritten.keys.removeAll { it.startsWith(job.id + "/") }
      log("${job.id} ${job.stage} took ${wallMs() - job.changedAtMs}ms -> ${next.key}")
    }
    if (moved == 1) changed()
    return if (moved == 1) StepResult.Advanced else StepResult.Waiting
  }

  // Terminal failure, written through the fenced edit; a write that does not land reports Waiting.
  private suspend fun fail(job: ImportJobRow, reason: String): StepResult {
    val ok = fenced(job, job.attempt) {
      it.copy(status = ImportJobStatus.FAILED.key, failure = reason, changedAtMs = wallMs())
    }
    if (ok) {
      clearWaiting(job.id)
      log("${job.id} failed: $reason")
    }
    return if (ok) StepResult.Failed else StepResult.Waiting
  }

  // One line to the diagnostics log.
  internal fun log(message: String) {
    Log.i("PoseImport", message)
  }

  // Park-reason transition log: first occurrence logs, repeats are silent, clearWaiting removes the
  // job's entries so the next occurrence logs again. Observation-set bookkeeping, not job state;
  // bookkeeping failures never touch the job.
  private fun logWaiting(id: String, reason: String) {
    runCatching {
      if (waitingLogged.add("$id/$reason")) log("$id waiting: $reason")
    }
  }

  private fun clearWaiting(id: String) {
    runCatching {
      // The trailing slash keeps one id from clearing entries of another id that merely starts
      // with it.
      waitingLogged.removeIf { it.startsWith("$id/") }
    }
  }

    // ── Mutation helpers ────────────────────────────────────────────────────

    /** In one transaction: reload the owner's live row, give up if it is gone,
     * belongs to another attempt or is no longer active, else write [edit]'s
     * result stamped with the wall clock and notify [changed]. */
    private suspend fun fenced(
        job: ImportJobRow,
        attempt: Int,
        edit: (ImportJobRow) -> ImportJobRow,
    ): Boolean =
        db.withTransaction {
            // The row is reloaded inside the transaction. A writer holding an older attempt, or a
            // job that is paused or pending delete, gets false and changes nothing.
            val live = dao.job(owner, job.id) ?: return@withTransaction false
            if (live.attempt != attempt || live.status != ImportJobStatus.ACTIVE.key) {
                return@withTransaction false
            }
            // The wall-clock stamp replaces any updatedAtMs that edit set.
            dao.put(edit(live).copy(changedAtMs = wallMs()))
            // Notified only on the path that wrote a row.
            changed()
            true
        }

    /** Stop predicate: true while the camera is busy, a stop was requested for
     * [jobId], or [stage] is no longer active. */
    private fun stopCheck(
        jobId: String,
        stage: Job,
    ): () -> Boolean =
        {
            cameraBusy() || jobId in stopRequested || !stage.isActive
        }

    /** Throttled progress write: per (job, attempt, stage) key, only a step of
     * at least [PROGRESS_STEP] points or the 99 cap is written. */
    private fun progress(
        jobId: String,
        attempt: Int,
        p: Int,
        stage: ImportStage = ImportStage.TRANSCODING,
    ) {
        val tick = p.coerceIn(0, 99)
        // Attempt and stage are part of the key, so a retry or a new stage starts without a
        // previous baseline and its first tick is written.
        val writeKey = "$jobId/$attempt/${stage.key}"
        val last = progressWritten[writeKey]
        // Skips a write unless it moves at least PROGRESS_STEP points past the last written value
        // or reaches the 99 cap; the first tick for a key is always written. With the last write
        // at 40, a tick of 41 is skipped and 42 is written. A tick below the last written value is
        // also skipped unless it is 99.
        if (last != null && tick - last < PROGRESS_STEP && tick < 99) return
        // Recorded before the launched write runs, so a quick next tick is throttled against this
        // value even while the write is still pending.
        progressWritten[writeKey] = tick
        scope.launch(dispatcher) {
            writeProgress(jobId, attempt, stage, tick)
        }
    }

    private suspend fun writeProgress(jobId: String, attempt: Int, stage: ImportStage, percent: Int) {
        dao.advanceProgress(owner, jobId, attempt, stage.key, percent, wallMs())
    }

    /** Receipt count persisted for [streamId]. */
    suspend fun receiptCount(streamId: String): Int = dao.importReceiptCount(streamId).toInt()

    // ── Packed import ───────────────────────────────────────────────────────

    private fun inventoryOf(job: ImportJobRow): ImportInventory? =
        job.inventoryJson?.let { ImportInventory.decode(it) }

    /** Rebuilds the packed import from the row's persisted inventory, or null
     * without one. */
    private fun packedOf(job: ImportJobRow): ImportPacked? =
        inventoryOf(job)?.let { inv ->
            ImportPacked(
                inv.streamDescriptor(),
                inv.trackDescriptors(),
                inv.sealedAssets(),
                inv.durationUs,
                inv.sealedElapsedMs,
            )
        }

    // ── Status ──────────────────────────────────────────────────────────────

    /** Projects a job row and its receipt count into an [ImportStatus]. */
    fun statusOf(
        row: ImportJobRow,
        receipts: Int,
    ): ImportStatus {
        // An unknown stage key is shown as PREPARING.
        val stage = ImportStage.ofKey(row.stage) ?: ImportStage.PREPARING
        // Stages before REGISTERING are conversion work; a quarantined encoder
        // lease holds them until the app restarts.
        val quarantined =
            quarantine.value &&
                row.status != ImportJobStatus.DELETE_PENDING.key &&
                stage < ImportStage.REGISTERING
        // compareAndSet makes the log line trip once per engine, even when several threads project
        // quarantined rows at once.
        if (quarantined && quarantineLogged.compareAndSet(false, true)) {
            log("conversions need an app restart: encoder lease quarantined")
        }
        // importedAssets never exceeds totalAssets, and an empty sourceUri is reported as null.
        // outputBytesEstimate falls back to the plan estimate, then to 0.
        return ImportStatus(
            importId = row.id,
            key = ClipKey(row.sessionId, row.runId),
            cameraId = row.owner,
            streamId = row.id,
            origin = ImportOrigin.ofKey(row.origin),
            stage = stage,
            percent =
                row.percent.takeIf {
                    // Percent only shows for the conversion stages, and only
                    // strictly between 0 and 100.
                    (stage == ImportStage.TRANSCODING || stage == ImportStage.PREPARING) && it in 1..99
                },
            failure = row.failure,
            restartRequired = quarantined,
            waitingForPower = !quarantined && deferred(row),
            cancelled = row.status == ImportJobStatus.PAUSED.key,
            deleting = row.status == ImportJobStatus.DELETE_PENDING.key,
            playableLocally = stage.ordinal > ImportStage.COPYING.ordinal,
            published = stage == ImportStage.DONE,
            title = row.defaultTitle,
            takenAtMs = row.createdAtMs,
            durationUs = row.durationUs,
            doneAssets = receipts.coerceAtMost(row.totalAssets),
            totalAssets = row.totalAssets,
            sourceUri = row.sourceUri.takeIf { it.isNotEmpty() },
            channelId = row.channelId,
            folderId = row.folderId,
            audio = ImportStored.plan(row.planJson)?.media == ImportMedia.AUDIO,
            sourceSizeBytes = row.sourceSizeBytes,
            probeDurationUs = ImportStored.probe(row.probeJson)?.durationUs,
            outputBytes = row.outputBytes ?: (ImportStored.plan(row.planJson)?.estimateBytes ?: 0L),
            attempt = row.attempt,
        )
    }

    // ── Mint ────────────────────────────────────────────────────────────────

    /** Builds a fresh job row: new import, session and run ids from [nonce],
     * stage PREPARING, status ACTIVE. */
    @OptIn(ExperimentalEncodingApi::class)
    private fun mint(
        requestId: String,
        source: ImportSource,
        quality: ImportQuality,
        origin: ImportOrigin,
    ): ImportJobRow {
        // Three separate nonce draws keep the import, session and run ids independent of each
        // other.
        val requestNonce = nonce()
        val session = nonce()
        val run = nonce()
        // One reading serves as the created, updated and source-modified times, so all three are
        // equal on a fresh row.
        val now = wallMs()
        // Default title: the display name without its extension, trimmed and
        // capped at 40 chars.
        val displayTitle =
            source.displayName
                ?.substringBeforeLast('.')
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.take(40)
        // The id is URL-safe Base64 with padding trimmed. A 16-byte nonce, for example, gives 22
        // characters instead of 24. An unknown source size is stored as 0, and the modified time
        // is the import time, matching the IMPORT_TIME date quality.
        return ImportJobRow(
            owner = owner,
            id = "import-${Base64.UrlSafe.encode(requestNonce).trimEnd('=')}",
            requestId = requestId,
            sessionId = SessionIds.mint(owner, session),
            runId = "run_${toHex(run)}",
            stage = ImportStage.PREPARING.key,
            status = ImportJobStatus.ACTIVE.key,
            attempt = 0,
            quality = quality.key,
            origin = origin.key(),
            sourceUri = source.uri.toString(),
            sourceName = source.displayName,
            sourceSizeBytes = source.sizeBytes ?: 0L,
            sourceSha256 = null,
            takenAtMs = now,
            dateSource = ServerDateQuality.IMPORT_TIME.wire,
            defaultTitle = displayTitle ?: t("Imported video", "导入的视频"),
            null,
            null,
            null,
            null,
            null,
            0,
            0,
            null,
            createdAtMs = now,
            changedAtMs = now,
            null,
        )
    }

    /** Outcome of one pipeline step. */
    private sealed interface StepResult {
        data object NoWork : StepResult

        data object Advanced : StepResult

        data object Waiting : StepResult

        /** Retry after [waitMs] milliseconds. */
        data class Later(val waitMs: Long) : StepResult

        data object Failed : StepResult
    }
}
