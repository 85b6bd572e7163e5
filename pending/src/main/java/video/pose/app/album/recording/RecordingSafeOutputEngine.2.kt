package video.pose.app.album.recording

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class RecordingSafeOutputEngine(
    private val dao: RecordingSafeOutputDao,
    private val owner: String,
    private val blocked: () -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pass = Mutex()
    private var afterJob = ""

    /**
     * Takes the next batch of unfinished output jobs after [afterJob], admits them and
     * advances the ready ones. Skipped when blocked or when another pass holds the lock.
     */
    suspend fun foregroundStep(): Boolean = withContext(Dispatchers.IO) {
        // tryLock never suspends, so an overlapping call returns false at once instead of waiting.
        if (blocked() || !pass.tryLock()) return@withContext false
        try {
            // Wrap around to the start once the cursor has passed the last job.
            val active = dao.unfinished(owner, afterJob, 8).ifEmpty {
                afterJob = ""
                dao.unfinished(owner, afterJob, 8)
            }
            for (row in active) {
                // The cursor moves before admit, so a skipped or failing row is not picked first
                // next pass.
                afterJob = row.outputId
                val source = admit(row) ?: continue
                if (row.status != "ACTIVE" || row.stage == "DONE") continue
                val done = advance(row, source, true)
                // Stop after one finished job or one in a heavy stage.
                if (done || row.stage in setOf("ENCODING", "PACKAGING")) return@withContext done
            }
            false
        } finally {
            pass.unlock()
        }
    }

}
