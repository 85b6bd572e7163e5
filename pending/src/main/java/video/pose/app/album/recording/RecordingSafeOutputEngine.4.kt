package video.pose.app.album.recording

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class RecordingSafeOutputEngine(
    private val owner: String,
    private val dao: RecordingSafeOutputDao,
    private val blocked: () -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("pose-safe-output"))

    private val pass = Mutex()
    private var afterJob = ""

    // Runs one pass over up to 8 unfinished jobs after [afterJob], wrapping around when none are left.
    // Returns true when a pass is already running or more work remains.
    suspend fun headlessStep(): Boolean = withContext(Dispatchers.IO) {
        // tryLock does not wait, so an overlapping caller returns at once and reports work as
        // pending.
        if (!pass.tryLock()) return@withContext true
        try {
            var rows = dao.unfinished(owner, afterJob, 8)
            // The cursor passed the last job, so restart from the beginning once rather than
            // report an empty pass.
            if (rows.isEmpty() && afterJob.isNotEmpty()) {
                afterJob = ""
                rows = dao.unfinished(owner, "", 8)
            }
            for (row in rows) {
                afterJob = row.outputId
                if (blocked()) break
                val source = admit(row) ?: continue
                if (row.status != "ACTIVE") continue
                advance(row, source, expensive = false)
            }
            rows.lastOrNull()?.let { row ->
                dao.unfinished(owner, row.outputId, 1).isNotEmpty()
            } ?: false || rows.any { candidate ->
                val currentJob = dao.job(owner, candidate.outputId)
                // A job still ACTIVE outside ENCODING, PACKAGING and DONE counts as remaining
                // work.
                currentJob != null && currentJob.status == "ACTIVE" && (currentJob.stage !in setOf("ENCODING", "PACKAGING", "DONE"))
            }
        } finally {
            pass.unlock()
        }
    }

}
