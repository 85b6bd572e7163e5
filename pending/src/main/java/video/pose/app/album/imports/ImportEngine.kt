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

class ImportEngine(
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
    private val jobs: StateFlow<List<ImportStatus>> = _jobs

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
    }
}
