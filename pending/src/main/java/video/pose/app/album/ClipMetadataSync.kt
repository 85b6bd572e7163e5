package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

/** Keeps this install's clip metadata in step with a [ClipMetadataRemote]. */
internal class ClipMetadataSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val remote: ClipMetadataRemote,
    private val accountId: () -> String?,
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    private val wallMs: () -> Long,
    private val debounceMs: Long,
    private val holdBack: suspend (ClipKey) -> Boolean,
    private val adopts: suspend () -> ((String, ClipKey, String, String) -> Boolean),
    private val currentPrincipal: () -> SpeechPrincipal,
    private val onAdopted: suspend () -> Unit,
    private val readGeneration: () -> Long,
    private val cueReadAdmission: CueReadAdmission?,
    private val pullWhile: () -> Boolean,
    private val networkUp: Flow<Boolean>?,
    private val foreground: () -> Boolean,
    private val unreachableRetryMs: List<Long>,
    private val elapsedMs: () -> Long,
) {
    /**
     * The supervisor is a child of the parent's Job, so cancelling the parent stops every loop
     * here, while one failing child leaves its siblings running.
     */
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
    private val work = Channel<Unit>(Channel.CONFLATED)
    private val prompt = Channel<Unit>(Channel.CONFLATED)
    private val gate = Mutex()
    private val _favoriteRevision = MutableStateFlow(0L)
    val favoriteRevision: StateFlow<Long> = _favoriteRevision
    private val retryLock = Any()
    private var lastTriggerMs: Long? = null
    private var retryJob: Job? = null
    private var retriesUsed = 0
    private var pushUnreachable = false
    private var lastPrincipal: SpeechPrincipal? = null
    private var observedPrincipal = false
    private var readMemberships: Set<Pair<String, Long>>? = null
    private var cueProofQueue: List<CueObservation>? = null
    private val toldIntents = LinkedHashSet<String>()
    private var replayAtStartup = false

    init {
        scope.launch {
            // The signal is CONFLATED for coalescing: a burst of pokes
            // becomes one sync.
            for (signal in work) {
                if (prompt.tryReceive().isFailure) {
                    withTimeoutOrNull(debounceMs) {
                        // Unless a prompt is already pending, wait up to
                        // debounceMs for one.
                        prompt.receive()
                    }
                }
                delay(PROMPT_MS)
                // The window just ended. Whatever the conflated channels still
                // hold is covered by this next sync.
                prompt.tryReceive()
                // Draining the signal here keeps pokes from the window from starting a second sync
                // right after this one.
                work.tryReceive()
                try {
                    sync(true)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that shutting down the scope ends the loop
                    // instead of being counted as a failed sync.
                    throw e
                } catch (e: Exception) {
                    // A failed sync is left for the next signal.
                }
            }
        }
        scope.launch {
            try {
                db.chatDao().groupFencesFlow(owner)
                    .map { rows -> rows.toSet() }
                    .distinctUntilChanged()
                    .collect { poke() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A closed database ends the observer quietly.
                if (db.isOpen) {
                    // While the database is open, the error ends this observer alone; the
                    // supervisor keeps the other coroutines alive.
                    throw e
                }
            }
        }
        val retryOnUp = networkUp
        if (retryOnUp != null) {
            // Retry on the rising edge of connectivity.
            scope.launch {
                // Starting from false makes a first emission of true count as a rising edge.
                var wasUp = false
                retryOnUp.collect { up ->
                    if (up && !wasUp) {
                        poke()
                    }
                    wasUp = up
                }
            }
        }
        poke()
        replayAtStartup = true
    }

    companion object {
        const val BATCH = 200
        private const val FIRST_UNKNOWN_RUN = "unknown_run"
        const val MAX_PULL_PAGES = 8
        const val MAX_PUSH_BYTES = 196_608
        const val PROMPT_MS = 100L
        /**
         * 10 × 60 × 1000 = 600,000 ms, ten minutes.
         */
        const val RETRY_AFTER_MS = 10 * 60 * 1000L
        const val TRIGGER_GAP_MS = 30_000L
        /**
         * This is the size of a push body with no entries, the fixed overhead around them.
         */
        private val PUSH_ENVELOPE_BYTES = clipMetadataPushBodyBytes(emptyList())
        val UNREACHABLE_RETRY_MS = listOf(3_000L, 10_000L, 30_000L, 90_000L)
    }
}
