package video.pose.app.album.imports

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

// This is one part of the ImportEngine class. It holds the engine's per-job stage runner,
// which loads a job, picks the step for its current stage, runs it, and maps pauses,
// refusals, back-offs and failures to their outcomes.
// Members used here and declared in other parts of the class:
//   val dao: ImportDao
//   private fun scheduleCreation(job: ImportJobRow)
//   private suspend fun packaging(job: ImportJobRow, attempt: Int, stop: () -> Boolean): StepResult
//   private suspend fun copying(job: ImportJobRow, attempt: Int, stop: () -> Boolean): StepResult
//   private suspend fun enrolling(job: ImportJobRow, attempt: Int): StepResult
//   private suspend fun checkUploads(job: ImportJobRow): StepResult
//   private suspend fun advance(job: ImportJobRow, attempt: Int, stage: ImportStage): StepResult
//   private suspend fun fail(job: ImportJobRow, reason: String): StepResult
//   private fun logWaiting(id: String, reason: String)
//   private interface StepResult
//   by name only: preparing, publishing, registering, stopCheck, transcoding
class ImportEngine(internal val owner: String,
                   private val cameraBusy: () -> Boolean,
                   internal val wallMs: () -> Long,
                   private val stopRequested: Set<String>) : ImportPipeline, ImportServiceHost {

    // Retry counts of postponed steps, keyed by "id/attempt/stage".
    private val backoffs = ConcurrentHashMap<String, Int>()

    companion object {
        val RESTART_WORDS: String
            get() = t("Restart the app to continue importing",
                    "\u9700\u8981\u91cd\u542f\u5e94\u7528\u4ee5\u7ee7\u7eed\u5bfc\u5165")

        // Doubles from 5 s per try, capped at 5 minutes.
        internal fun backoffMs(tried: Int): Long =
                minOf(5000L shl minOf((tried - 1).coerceAtLeast(0), 10), 300000L)
    }

    private suspend fun runOneStage(id: String): StepResult {
        val job = dao.job(owner, id) ?: return StepResult.NoWork
        if (job.status != ImportJobStatus.ACTIVE.key) return StepResult.NoWork
        // An unknown stage key returns Failed directly, without calling fail or scheduleCreation.
        val stage = ImportStage.ofKey(job.stage) ?: return StepResult.Failed
        // Runs before the camera and stop checks, so it also happens for jobs that end up waiting.
        scheduleCreation(job)

        // Uploading only checks its uploads; earlier stages wait while the camera is busy.
        if (stage == ImportStage.UPLOADING) return checkUploads(job)
        if (stage < ImportStage.UPLOADING && cameraBusy()) {
            logWaiting(id, "camera")
            return StepResult.Waiting
        }
        // Stages before enrolling hold while a stop is requested for this job.
        if (stage < ImportStage.ENROLLING && id in stopRequested) {
            logWaiting(id, "stop-signalled")
            return StepResult.Waiting
        }

        val attempt = job.attempt
        // Jobs with an inventory skip straight to copying.
        if (job.inventoryJson != null && stage < ImportStage.PACKAGING) {
            return advance(job, attempt, ImportStage.COPYING)
        }

        val key = "$id/$attempt/$stage"
        // The coroutine's Job backs this stage's stop check.
        val token = coroutineContext[Job] ?: return StepResult.Waiting
        val stop = stopCheck(id, token)
        // Catch order matters: CancellationException must be caught before the Exception
        // catch-all, or cancelling the coroutine would fail the job instead of propagating.
        try {
            val step = when (stage) {
                ImportStage.PREPARING -> preparing(job, attempt, stop)
                ImportStage.TRANSCODING -> transcoding(job, attempt, stop)
                ImportStage.PACKAGING -> packaging(job, attempt, stop)
                ImportStage.COPYING -> copying(job, attempt, stop)
                ImportStage.REGISTERING -> registering(job, attempt)
                ImportStage.ENROLLING -> enrolling(job, attempt)
                ImportStage.PUBLISHING -> publishing(job, attempt)
                ImportStage.UPLOADING, ImportStage.DONE -> StepResult.NoWork
            }
            // Success clears the backoff account for this exact step.
            backoffs.remove(key)
            // The backoff count is cleared on any normal return, including a Waiting or NoWork
            // result from the step.
            return step
        } catch (_: ImportStagePaused) {
            // A pause waits for a later pass, with no backoff and no failure.
            logWaiting(id, "paused")
            return StepResult.Waiting
        } catch (b: ImportStageRefused) {
            // A refused stage fails the job with its reason.
            return fail(job, b.reason)
        } catch (later: ImportStageLater) {
            // merge returns the new count, so the first postponement gives 1. Because the key
            // holds attempt and stage, a new attempt or stage starts counting again from 1.
            val tried = backoffs.merge(key, 1, Int::plus) ?: 1
            logWaiting(id, "later:${later.reason}")
            // After 8 tries and 10 minutes without a change the job counts as stalled;
            // transcoding gives up after 3 tries.
            val reason = later.reason
            // Both conditions must hold: 8 tries alone does not stall a job that changed within
            // the last 10 minutes.
            val stalled = tried >= 8 && wallMs() - job.changedAtMs >= 600000L
            if ((stage == ImportStage.TRANSCODING && tried >= 3) || stalled) {
                // A stalled transcoding job gets the "stalled_" prefix, since stalled is checked
                // first.
                return fail(job, if (stalled) "stalled_$reason" else reason)
            }
            // Delay examples: tried 1 gives 5 s, 3 gives 20 s, and from 7 on the 320 s result is
            // capped to 300 s.
            return StepResult.Later(backoffMs(tried))
        } catch (c: CancellationException) {
            // Cancellation propagates; it never fails the job.
            throw c
        } catch (c: Exception) {
            // Only the exception's class name is recorded as the reason.
            return fail(job, c.javaClass.simpleName)
        }
    }

}
