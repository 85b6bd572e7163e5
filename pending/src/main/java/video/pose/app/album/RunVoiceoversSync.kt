package video.pose.app.album

import androidx.room.withTransaction
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class RunVoiceoversSync(
    private val db: PoseV2Database,
    private val owner: String,
    private val remote: RunVoiceoversRemote,
    private val files: VoiceoverFiles,
    parent: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val debounceMs: Long = 2000L,
    // Called with how many cached takes would hold files after an apply; false refuses the apply.
    private val capacity: (Long) -> Boolean = { true },
    private val ready: suspend () -> Unit = { CallbackEngines.ready() },
    private val foreground: () -> Boolean = { true },
    private val currentPrincipal: () -> SpeechPrincipal = { SpeechPrincipal.UNRESOLVED },
    private val readGeneration: () -> Long = { 0L },
    private val threadGate: suspend (RunVoiceoverRow) -> ThreadCreateGate =
        { ThreadCreateGate(capacityOk = true, frozenPrincipal = true, migrationLease = true) },
    private val onRefused: () -> Unit = {},
    private val pullWhile: () -> Boolean = { true },
) {
    enum class Pass { UNREACHABLE, DONE, MORE }
    // A failing child never cancels the parent, but cancelling the parent's job cancels this
    // scope.
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
    // Conflated, so several pokes before the loop takes one collapse into a single pending pass.
    private val work = Channel<Unit>(Channel.CONFLATED)
    private val gate = Mutex()
    private val fetchGate = Mutex()
    private var startupReplay = true
    private val dao get() = db.runVoiceoverDao()

    init {
        scope.launch {
            for (signal in work) {
                // Pokes arriving during this wait merge into the signal that is already pending.
                delay(debounceMs)
                try {
                    // A pass reporting more work schedules another one, which is debounced like
                    // any other.
                    if (sync(true) == Pass.MORE) poke()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the loop ends with the scope; the catch below
                    // would otherwise swallow it and keep looping.
                    throw e
                } catch (e: Exception) {
                    // A failed pass waits for the next signal.
                }
            }
        }
        poke()
    }

    fun poke() {
        work.trySend(Unit)
    }

    // Rewinds this owner's cursor to the start under a new generation, then schedules a pass.
    suspend fun resetCursor() {
        // The cursor read and write share one transaction, so the generation bump is atomic; with
        // no cursor yet it becomes 1.
        db.withTransaction {
            val cur = dao.cursor(owner)
            dao.putCursor(
                RunVoiceoversCursorRow(
                    owner,
                    0L,
                    (cur?.generation ?: 0L) + 1,
                    wallMs(),
                    true,
                )
            )
        }
        poke()
    }

    companion object {
        const val BATCH = 20
        /**
         * 1 GiB.
         */
        const val FETCHED_CAP_BYTES = 1073741824L
        const val MAX_PAGES = 40
        private const val MAX_ROUNDS = 10
        /**
         * 256 KiB.
         */
        const val PART_BYTES = 262144
        const val RESET_AFTER_MS = 86400000L
        const val RETRY_AFTER_MS = 600000L
        private const val ROW_BYTES = 1536L
        private const val WRITE_OVERHEAD = 16384L
        private val fileMoves = Any()
        private val SHA = Regex("[0-9a-f]{64}")

        // Identity of a regular file without following links; null if it is missing or unreadable.
        private fun fileIdentity(file: File): Any? =
            runCatching {
                // With links not followed, a symlink is not a regular file and yields null.
                Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                    .takeIf { it.isRegularFile }
                    ?.fileKey()
            }.getOrNull()

        // Number of PART_BYTES-sized parts needed to hold the given byte count.
        fun parts(bytes: Long): Int {
            val part = PART_BYTES.toLong()
            // Ceiling division: 262144 bytes gives 1 part, 262145 gives 2, and 0 gives 0.
            return ((bytes + part - 1L) / part).toInt()
        }
    }
}
