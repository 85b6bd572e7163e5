package video.pose.app.album.recording

import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.imports.ImportPackagingException
import video.pose.app.interval.PoseV2Database
import video.pose.app.media.RoomMediaIndex

class RecordingSafeOutputEngine(
    private val owner: String,
    private val db: PoseV2Database,
    private val dao: RecordingSafeOutputDao,
    private val sources: RecordingOutputSources,
    private val remote: RecordingSafeOutputsRemote,
    private val index: RoomMediaIndex,
    private val mediaRoot: File,
    private val scratchRoot: File,
    private val scope: CoroutineScope,
    private val blocked: () -> Boolean,
    private val kickUploader: () -> Unit,
    private val producer: Producer,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    interface Producer { suspend fun encode(source: RecordingOutputSource, directory: File): Encoding; @Throws(NoSuchAlgorithmException::class, ImportPackagingException::class) suspend fun pack(source: RecordingOutputSource, encoding: Encoding): Pair<RecordingOutputInventory, RecordingProducerProof> }
    // One mutex per database, shared by all engines on it.
    private val pass = synchronized(passes) { passes[db] ?: Mutex().also { passes[db] = it } }
    // Collapses repeated publishOwed calls into one pass; cleared when the pass finishes, fails or
    // is cancelled.
    private val scheduled = AtomicBoolean(false)
    private var afterJob = ""

    /** Schedules one headless pass unless one is already scheduled; failures other than cancellation are swallowed. */
    fun publishOwed() { if (scheduled.compareAndSet(false, true)) scope.launch(Dispatchers.IO) { try { headlessStep() } catch (e: CancellationException) { throw e } catch (e: Exception) { } }.invokeOnCompletion { scheduled.set(false) } }

    /** Steps one job if it is still at the expected attempt and no other pass holds the lock. */
    suspend fun step(outputId: String, expectedAttempt: Long): Boolean = withContext(Dispatchers.IO) {
        // tryLock makes a busy pass return false rather than wait; the lock is shared with every
        // engine on this database.
        if (blocked()) return@withContext false; if (!pass.tryLock()) return@withContext false
        // A different attempt means the job changed since the caller read it, so the stale request
        // is dropped.
        try { val row = dao.job(owner, outputId) ?: return@withContext false; if (row.attempt != expectedAttempt) return@withContext false; val source = admit(row) ?: return@withContext false; if (row.status == "ACTIVE" && row.stage != "DONE") advance(row, source, true) else false
        } finally { pass.unlock() }
    }

    /** Scans one bounded page of recordings after the given cursor and returns the new cursor. */
    suspend fun scanSettled(afterSession: String, afterRun: String, limit: Int = 16): Pair<String, String> = withContext(Dispatchers.IO) {
        var cursor = afterSession to afterRun
        // A zero or negative limit is raised to 1 so each call still advances.
        val runs = dao.recordingRuns(owner, afterSession, afterRun, limit.coerceAtLeast(1))
        for (run in runs) {
            // The cursor moves past every run on the page, including ones skipped below, so a
            // later page never revisits them.
            cursor = run.sessionId to run.runId
            if (run.recordingState != RecordingState.ENDED) continue
            val source = sources.sealedSource(owner, run.sessionId, run.runId) ?: continue
            val row = ledger(source) ?: continue
            if (row.status == "ACTIVE" && row.stage != "DONE") enqueue(row)
        }
        // An empty page returns the cursor that was passed in.
        cursor
    }

    // derivedExecution stays in -1..-2^60 because 15 hex digits fit a Long; a prefix ending in "a"
    // after fourteen zeros gives -11.
    companion object {
        private val passes = WeakHashMap<PoseV2Database, Mutex>()

        /** Negative id derived from the first 15 hex digits of the source digest. */
        internal fun derivedExecution(source: RecordingOutputSource): Long =
            -(source.digest().take(15).toLong(16) + 1L)
    }
}
