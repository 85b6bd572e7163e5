package video.pose.app.album.imports

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

class ImportEngine internal constructor(
    internal val owner: String,
    private val dispatcher: CoroutineDispatcher,
    private val requestPowerWork: suspend () -> Unit,
    private val scope: CoroutineScope,
) : ImportPipeline, ImportServiceHost {

    // Set while a power-work request is outstanding, so only one is launched at a time.
    internal val powerWorkAsked = AtomicBoolean(false)

    companion object {
        val RESTART_WORDS: String get() = t(
            "Restart the app to continue importing",
            "需要重启应用以继续导入",
        )

        /** Capped exponential backoff: 5s doubling per retry, at most 5 minutes. */
        internal fun backoffMs(tried: Int) =
            min(5_000L shl min(max(tried - 1, 0), 10), 5 * 60_000L)
    }

    /** Runs up to 64 passes over the owner's active jobs and returns the
     *  soonest wait in milliseconds, or null when nothing needs a wake.
     *
     *  Per pass: if any job is power-deferred, power work is requested once.
     *  Conversion stages (everything but UPLOADING, skipping deferred jobs)
     *  run one at a time, picked fresh each pass. When none is left, every
     *  uploading job runs one stage under its lane; another pass follows
     *  only if one of them advanced or failed. */
    internal suspend fun step(): Long? {
        // Deletions not yet reconciled: come back within a second.
        var nextDue: Long? = if (reconcileDeletions()) null else 1_000
        var pass = 0
        // The 64-pass cap bounds one call even if stages keep advancing. Reaching it returns the
        // wait gathered so far.
        while (pass < 64) {
        pass += 1
        // Re-read every pass, since running a stage changes the stored stage and status.
        val runnable = dao.unfinished(owner).filter {
            it.status == ImportJobStatus.ACTIVE.key
        }
        if (runnable.isEmpty()) break

        // The flag is cleared again only when the request throws.
        if (runnable.any(::deferred)
            && powerWorkAsked.compareAndSet(false, true)) {
            scope.launch(dispatcher) {
                // Cancellation is rethrown and leaves the flag set.
                try { requestPowerWork() } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    powerWorkAsked.set(false)
                }
            }
        }

        // 1) Conversion work first: stages before REGISTERING win, and
        //    minByOrNull keeps the first of equal keys. UPLOADING is
        //    excluded here.
        val conversion = runnable
            .filter { ImportStage.ofKey(it.stage)
                ?.let { s -> s != ImportStage.UPLOADING } == true }
            .filter { !deferred(it) }
            .minByOrNull { if (ImportStage.ofKey(it.stage)!! < ImportStage.REGISTERING) 0 else 1 }
        if (conversion != null) {
            val mutex = lane(conversion.id)
            mutex.lock()
            // The lane is released in finally, so a throwing stage never keeps it held. The
            // exception then leaves step().
            val result = try {
                runOneStage(conversion.id)
            } finally {
                mutex.unlock()
            }
            when (result) {
                StepResult.Advanced, StepResult.Failed -> {} // fresh pick
                // Waiting or Later ends the step without trying uploads. The result is the earlier
                // of that wait and any reconcile wait.
                StepResult.Waiting -> return minOf(nextDue ?: Long.MAX_VALUE, 1_000)
                is StepResult.Later -> return minOf(nextDue ?: Long.MAX_VALUE, result.waitMs)
                // NoWork also skips the upload phase for this step.
                StepResult.NoWork -> return nextDue
            }
            continue
        }

        // 2) Upload time: one stage per uploading job, each under its lane.
        var madeProgress = false
        for (job in runnable.filter {
            ImportStage.ofKey(it.stage) == ImportStage.UPLOADING
        }) {
            val mutex = lane(job.id)
            mutex.lock()
            val result = try {
                runOneStage(job.id)
            } finally {
                mutex.unlock()
            }
            when (result) {
                // A failure counts as progress, so the next pass re-reads that job's new status.
                StepResult.Advanced, StepResult.Failed -> madeProgress = true
                // Waiting keeps the caller polling within a second.
                StepResult.Waiting -> nextDue = min(nextDue ?: Long.MAX_VALUE, 1_000)
                is StepResult.Later -> nextDue = min(nextDue ?: Long.MAX_VALUE, result.waitMs)
                StepResult.NoWork -> {}
            }
        }
        // Nothing progressed: sleep to the soonest time.
        if (!madeProgress) break
        }
        return nextDue
    }
}
