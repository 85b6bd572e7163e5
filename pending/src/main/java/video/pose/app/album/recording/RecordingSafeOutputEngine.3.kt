package video.pose.app.album.recording

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class RecordingSafeOutputEngine(
    private val owner: String,
    private val dao: RecordingSafeOutputDao,
    private val sources: RecordingOutputSources,
    private val scope: CoroutineScope,
    private val blocked: () -> Boolean,
    private val pass: Mutex = Mutex(),
) {
    // Re-activates a paused job whose attempt still matches, holding the engine's lock;
    // a failing source check or update pauses the job again.
    suspend fun retry(outputId: String, expectedAttempt: Long): Boolean = withContext(Dispatchers.IO) {
        if (blocked()) return@withContext false
        // Does not wait: if another pass holds the lock, retry returns false at once.
        if (!pass.tryLock()) return@withContext false
        try {
            val row = dao.job(owner, outputId) ?: return@withContext false
            if (row.attempt != expectedAttempt) return@withContext false
            val source = admit(row) ?: return@withContext false
            val paused = row.status == "PAUSED" && row.stage != "DONE"
            // Short-circuits, so rows that are not paused, or already DONE, return false without
            // checking the source.
            paused && try {
                if (!sources.isCurrent(source)) false
                else change(row) { it.copy(status = "ACTIVE", reason = null) }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being treated as a
                // source failure that pauses the job.
                throw e
            } catch (e: Exception) {
                pause(row, "safe_stage_failed")
                false
            }
        } finally {
            // Reached only after tryLock succeeded, so the lock is always held here.
            pass.unlock()
        }
    }

}
