package video.pose.app.album

import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class ClipMetadataSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val remote: ClipMetadataRemote,
    private val accountId: () -> String,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val currentPrincipal: () -> SpeechPrincipal? = { null },
    val debounceMs: Long = 2_000L,
    private val onReconciled: suspend (String) -> Unit = {},
    private val publishGrowrecProof: suspend () -> Unit = {},
    private val retractGrowrecProof: () -> Unit = {},
    private val publishFamilySeedFailure: suspend () -> Unit = {},
    private val readGeneration: () -> Long = { 0L },
    private val cueReadAdmission: CueReadAdmission? = null,
    private val foreground: () -> Boolean = { true },
    configuration: Flow<*>? = null,
    private val serverPresent: () -> Boolean = { true },
    private val unreachableRetryMs: List<Long> = UNREACHABLE_RETRY_MS,
    private val elapsedMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var lastTriggerMs: Long? = null
    private var retriesUsed: Int = 0
    private var retryJob: Job? = null
    private val retryLock = Any()

    // Conflated, so any burst of pokes leaves one pending signal and trySend never suspends.
    private val work = Channel<Unit>(Channel.CONFLATED)
    private val prompt = Channel<Unit>(Channel.CONFLATED)
    private val gate = Mutex()
    private val favoriteRevision = MutableStateFlow(0L)

    private val dao: ClipMetadataDao get() = db.clipMetadataDao()

    fun getFavoriteRevision(): StateFlow<Long> = favoriteRevision

    fun networkReturned() {
        if (!foreground()) return
        synchronized(retryLock) {
            val now = elapsedMs()
            val last = lastTriggerMs
            // Ignore repeated triggers within 30 s of the last accepted one.
            if (last != null && now - last < 30_000L) return
            lastTriggerMs = now
            // The network is back, so the backoff restarts from its first delay and any pending
            // retry is replaced by the immediate poke.
            retriesUsed = 0
            retryJob?.cancel()
            retryJob = null
        }
        // Sent outside retryLock, since the channels need no lock.
        pokeNow()
    }

    private fun afterPass(unreachable: Boolean) {
        synchronized(retryLock) {
            if (!unreachable) {
                retriesUsed = 0
            } else if (foreground()) {
                // Keeps a single pending retry, so repeated unreachable passes don't stack delays.
                if (retryJob?.isActive != true) {
                    // Schedule the next retry from the backoff list until it runs out.
                    val delayMs = unreachableRetryMs.getOrNull(retriesUsed)
                    if (delayMs != null) {
                        retriesUsed++
                        retryJob = scope.launch {
                            delay(delayMs)
                            pokeNow()
                        }
                    }
                }
            }
        }
    }

    fun poke() {
        work.trySend(Unit)
    }

    fun pokeNow() {
        prompt.trySend(Unit)
        work.trySend(Unit)
    }

    suspend fun clear(key: ClipKey) {
        db.withTransaction {
            dao.deleteOfRun(owner, key.sessionId, key.runId)
        }
    }

    suspend fun retainFrame(key: ClipKey, cameraId: String, frame: RemoteFrame) {
        val principal = currentPrincipal()
        val account = accountId()
        val epoch = readGeneration()
        // With admission configured, frames lacking a principal or read fence are dropped without
        // error.
        if (cueReadAdmission != null && (principal == null || frame.readFence == null)) return
        db.withTransaction {
            dao.retainFrame(cameraId, owner, key.sessionId, key.runId, frame, principal, account, epoch)
        }
    }

    suspend fun resetCursor() {
        gate.withLock {
            resetCursorLocked()
        }
    }

    // Caller must hold gate.
    private suspend fun resetCursorLocked() {
        db.withTransaction {
            // Without a stored cursor there is nothing to reset.
            val held = dao.cursor(owner) ?: return@withTransaction
            dao.putCursor(
                held.copy(
                    position = 0L,
                    generation = held.generation + 1L,
                    resetPending = true,
                )
            )
        }
    }
}
