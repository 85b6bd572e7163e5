package video.pose.app.album.imports

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t
import java.util.concurrent.CancellationException

class ImportEngine(
    private val owner: String,
    private val dispatcher: CoroutineDispatcher,
    private val wallMs: () -> Long,
    private val changed: () -> Unit,
    private val pauseClaim: suspend (String) -> Unit,
    private val scope: CoroutineScope,
) : ImportPipeline, ImportServiceHost {
    private val stopRequested = mutableSetOf<String>()
    private val publishWork = AtomicBoolean(false)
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
        repeat(3) {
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
    companion object {
        val RESTART_WORDS: String get() = t("Restart the app to continue importing", "需要重启应用以继续导入")
        // Doubling backoff, capped at five minutes: five seconds, ten, twenty, ...
        internal fun backoffMs(tried: Int): Long =
            minOf(5_000L shl minOf(maxOf(tried - 1, 0), 10), 300_000L)
    }
}
