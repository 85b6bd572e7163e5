package video.pose.app.album.imports

import androidx.room.withTransaction
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.album.CopyKey
import video.pose.app.album.review.ReviewCreationPort
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

internal class ImportEngine(
    owner: String, db: PoseV2Database, index: RoomMediaIndex,
    device: ImportDevice, remote: ImportsRemote, copyRemover: suspend (CopyKey) -> Unit,
    cameraBusy: () -> Boolean, usableBytes: () -> Long, floorBytes: () -> Long,
    scratchRoot: File, mediaRoot: File, parent: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    wallMs: () -> Long,
    requestService: suspend () -> Unit,
    requestDrainWork: suspend () -> Unit,
    changed: () -> Unit, onPublished: () -> Unit,
    nonce: () -> ByteArray,
    resolveMiss: suspend () -> Unit,
    pauseClaim: suspend (String) -> Unit,
    quarantine: StateFlow<Boolean>,
    conversionAllowed: StateFlow<Boolean>,
    requestPowerWork: suspend () -> Unit,
    reviewCreation: ReviewCreationPort?,
    published: (CopyKey) -> Unit
) : ImportPipeline, ImportServiceHost {
    private val owner = owner
    private val db = db
    private val index = index
    private val device = device
    private val remote = remote
    private val copyRemover = copyRemover
    private val cameraBusy = cameraBusy
    private val usableBytes = usableBytes
    private val floorBytes = floorBytes
    private val scratchRoot = scratchRoot
    private val mediaRoot = mediaRoot
    private val dispatcher = dispatcher
    internal val wallMs = wallMs
    internal val requestService = requestService
    private val requestDrainWork = requestDrainWork
    private val changed = changed
    private val onPublished = onPublished
    private val nonce = nonce
    private val resolveMiss = resolveMiss
    private val pauseClaim = pauseClaim
    private val quarantine = quarantine
    private val conversionAllowed = conversionAllowed
    private val requestPowerWork = requestPowerWork
    private val reviewCreation = reviewCreation
    private val published = published
    /**
     * SupervisorJob is a child of the parent's Job, so cancelling the parent stops the engine,
     * while one failing coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job])
    )
    /** Conflated wake signal. */
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * One Mutex per job id; work on the same row is serialized while different rows proceed in
     * parallel.
     */
    private val lanes = ConcurrentHashMap<String, Mutex>()
    private val stopRequested = Collections.synchronizedSet(HashSet<String>())
    private val backoffs = ConcurrentHashMap<String, Int>()
    internal val publishWork = AtomicBoolean(false)
    internal val creationWork = Collections.synchronizedSet(HashSet<String>())
    private val startedNow = Collections.synchronizedSet(HashSet<String>())
    private val localRevision = MutableStateFlow(0)
    internal val powerWorkAsked = AtomicBoolean(false)
    private val _jobs = MutableStateFlow<List<ImportStatus>>(emptyList())
    /** Every job, as displayed. */
    internal val jobs: StateFlow<List<ImportStatus>> = _jobs.asStateFlow()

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
                    rows.map { row -> ImportStatus.of(row, held, converting) }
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

    /**
     * A concurrent key set, safe to add to from several coroutines at once.
     */
    private val waitingLogged: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    private val quarantineLogged = AtomicBoolean(false)

    private val progressWritten = ConcurrentHashMap<String, Int>()
    internal val progressLogged = ConcurrentHashMap<String, Int>()

    /**
     * backoffMs gives 5 s at tried 1 (and at 0 or below), 10 s at 2, 160 s at 6, and the 300 s cap
     * from 7 on; the shift stops at 10, so large counts cannot overflow.
     */
    companion object {
        // A getter, so t is called again on every read.
        val RESTART_WORDS: String
            get() = t(
                "Restart the app to continue importing",
                "\u9700\u8981\u91cd\u542f\u5e94\u7528\u4ee5\u7ee7\u7eed\u5bfc\u5165"
            )

        /** Exponential backoff starting at 5 s, capped at 5 minutes. */
        internal fun backoffMs(tried: Int): Long =
            minOf(5000L shl minOf((tried - 1).coerceAtLeast(0), 10), 300000L)
    }
}
